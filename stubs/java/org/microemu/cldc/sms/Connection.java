package org.microemu.cldc.sms;

import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the billing service behind sms:// (MicroEmulator opens it for Connector.open). It
 * answers unpaid: send is refused with SecurityException, as on a phone that may not send. Only a
 * test's own call to setAccepting(true) makes it take messages, which it then keeps in sent.
 */
public class Connection implements ClosedConnection, MessageConnection {
    private static boolean accepting;
    public static final Vector sent = new Vector();

    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return "text".equals(type) ? new Text() : null;
    }

    public void send(Message message) {
        if (!accepting) {
            throw new SecurityException("billing refused: unpaid");
        }
        sent.addElement(((Text) message).address + " " + ((Text) message).text);
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
