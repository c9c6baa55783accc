package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (JSR 120), which no served package holds: only the
 * members that GameScreen.sendSms calls.
 */
public interface Message {
    void setAddress(String address);
}
