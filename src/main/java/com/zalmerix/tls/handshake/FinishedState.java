/*
 * Waits for Finished (20) and then completes the handshake; any other message draws a level 2
 * alert.
 */
package com.zalmerix.tls.handshake;

import java.io.IOException;

final class FinishedState extends HandshakeState {
    public FinishedState(final HandshakeContext context) {
        super(context);
    }

    @Override
	void process(final HandshakeMessage hmm) throws IOException {
        switch(hmm.getType()) {
        case 20:
            // HelloHandler stays as the state when only the cipher is activated; when flag 0 is
            // set and flag 1 is clear, getNextState's state replaces it between beginFinish and
            // endFinish.
            owner.setState(new HelloHandler(owner));
            if (owner.getFlags()[0] && !owner.getFlags()[1]) {
                owner.beginFinish();
                owner.setState(owner.getNextState());
                owner.endFinish();
            } else {
                owner.activateCipher();
            }
            break;
        default:
            owner.fatalAlert(2, 10);
        }

    }
}
