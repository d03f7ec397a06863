package org.meteoroid.plugin.device;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import unnamed.Connection;
import unnamed.Message;
import unnamed.MessageConnector;
import unnamed.TextPayload;

/**
 * Stand-in for the J2ME runtime's device plug-in (its obfuscated name kept): a(url, mode,
 * timeouts) opens a connection. Only sms:// is served, as a MessageConnector of text messages.
 * SMS is the game's billing channel, so sending fails (unpaid) unless a test has set smsSucceeds;
 * messages that went out are kept in sent. Nothing is sent anywhere.
 */
public final class MIDPDevice {
    public static boolean smsSucceeds;
    public static final Vector<Text> sent = new Vector<Text>();

    public static Connection a(String url, int mode, boolean timeouts) throws IOException {
        if (!url.startsWith("sms://")) {
            throw new IOException("no connection for " + url);
        }
        return new MessageConnector() {
            public Message newMessage(String messageType) {
                if (!TEXT_MESSAGE.equals(messageType)) {
                    throw new IllegalArgumentException(messageType);
                }
                return new Text();
            }

            public void send(Message msg) throws InterruptedIOException {
                if (!smsSucceeds) {
                    throw new InterruptedIOException("not sent");
                }
                sent.add((Text) msg);
            }

            public void close() {
            }
        };
    }

    /** A text message: the address and the payload it was given. */
    public static final class Text implements TextPayload {
        public String address;
        private String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayload() {
            return payload;
        }

        public void setPayload(String data) {
            this.payload = data;
        }
    }
}
