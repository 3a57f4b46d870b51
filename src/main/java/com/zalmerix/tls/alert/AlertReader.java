/*
 * Turns raw alert bytes into Alert objects and reacts to each through the shared Connection. parse
 * pairs bytes as level and description and keeps an odd trailing byte in lastType, so an alert
 * split across two calls is still read.
 */
package com.zalmerix.tls.alert;

import com.zalmerix.tls.event.AlertEvent;
import com.zalmerix.tls.session.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.security.cert.X509Certificate;

public final class AlertReader {
    /**
     * Level byte left over from the previous parse call, or -1 when none is pending.
     */
    private int lastType = -1;
    private Connection handler;

    public AlertReader(final Connection handler) {
        this.handler = handler;
    }

    /**
     * Close-notify closes the inbound side first; every alert then goes to receiveAlert, and a
     * FATAL level aborts afterwards.
     */
    public void process(final Alert alert) throws IOException {
        if (alert.getDescription() == AlertEvent.CLOSE_NOTIFY) {
            this.handler.closeRecordIn();
            this.handler.closeGracefully();
        }

        this.handler.receiveAlert(alert);
        if (alert.getLevel() == Alert.FATAL) {
            this.handler.abort();
        }

        if (alert.getDescription() == AlertEvent.NO_CERTIFICATE && !this.handler.isClientMode() && this.handler.getClientAuth() == 2 && !this.handler.getKeyStore().verifyChain(new X509Certificate[0], "")) {
            Alert failure = new Alert(Alert.FATAL, AlertEvent.HANDSHAKE_FAILURE);
            this.handler.sendAlert(failure);
        }

    }

    public void parse(final ByteArrayInputStream bais) throws IOException {
        if (this.lastType != -1) {
            this.process(new Alert(this.lastType, bais.read()));
        }

        while(bais.available() >= 2) {
            this.process(new Alert(bais.read(), bais.read()));
        }

        // With 3 bytes in, two form an alert and the third is saved; with none left, read returns
        // -1, clearing the pending level.
        this.lastType = bais.read();
    }
}
