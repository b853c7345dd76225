/*
 * Sends one text SMS via the Java ME messaging API, opening a fresh connection per call and
 * reporting success as a boolean.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    public static boolean isSupported() {
        return true;
    }

    public static boolean sendSms(String address, String message) {
        MessageConnection msgConn = null;
        try {
            // A malformed address makes this throw, which the catch turns into false.
            msgConn = (MessageConnection) Connector.open("sms://" + address);
            TextMessage msg = (TextMessage) msgConn.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);
            msgConn.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (msgConn != null) {
                try {
                    // Close failures are ignored so they cannot replace the result already
                    // returned.
                    msgConn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
