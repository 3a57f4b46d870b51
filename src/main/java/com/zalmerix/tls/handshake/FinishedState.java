package com.zalmerix.tls.handshake;

import java.io.IOException;

final class FinishedState extends HandshakeState {
    public FinishedState(final HandshakeContext context) {
        super(context);
    }

    @Override
	void handle(final HandshakeMessage hmm) throws IOException {
        switch(hmm.getType()) {
        case 20:
            this.context.setState(new ChangeCipherSpecState(this.context));
            if (this.context.getFlags()[0] && !this.context.getFlags()[1]) {
                this.context.beginFinish();
                this.context.setState(this.context.getNextState());
                this.context.endFinish();
            } else {
                this.context.closeHandshake();
            }
            break;
        default:
            this.context.sendAlert(2, 10);
        }

    }
}
