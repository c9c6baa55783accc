package javax.wireless.messaging;

import java.io.IOException;

/**
 * Stand-in for the phone's messaging API (JSR 120): a connection that makes and sends messages.
 */
public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
