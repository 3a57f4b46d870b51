/*
 * On Finished, activates the cipher before switching to ServerKeyExchangeState; any other type
 * gets a FATAL alert sent while the state is left unchanged.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.alert.Alert;

import java.io.IOException;

/**
 * Waits for the Finished message, then moves on to the server key exchange state.
 *
 */
public final class HandshakeFinishState extends HandshakeState {
    HandshakeFinishState(final HandshakeContext context) {
        super(context);
    }

    @Override
	void process(final HandshakeMessage hmm) throws IOException{
        switch(hmm.getType()) {
            case HandshakeType.FINISHED:
                    owner.activateCipher();
                    owner.setState(new ServerKeyExchangeState(owner));
                    break;

            default:
                    final Alert a = new Alert(Alert.FATAL, 10);
                    owner.sendAlert(a);
        }
    }
}
