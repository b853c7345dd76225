/*
 * Stand-in for the phone's SMS: MicroEmulator opens "sms://..." through this class.
 * It does not reach a network; send() records the message as one line on standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name.substring("sms://".length());
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || !to.matches("\\+?[0-9]+")) {
            throw new IOException("SMS not sent: no phone number in '" + to + "'");
        }
        System.out.println("SMS to " + to + ": " + ((TextMessage) message).getPayloadText());
    }

    /**
     * Always reports one segment whatever the payload length, whereas WMA counts the segments the
     * text would need.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    /**
     * Does nothing, so send still works after close, whereas the connection framework throws
     * IOException from calls on a closed connection.
     */
    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
