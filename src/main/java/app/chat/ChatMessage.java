/*
 * Wraps one messenger message: a MessageBuffer filled from the source message, optional sender
 * info, an optional header and the body text. The package-private constructor may decode the
 * buffer's own text in place and then passes the given text through setMessageText with the same
 * key. The public constructor stores the text unchanged.
 */
package app.chat;

import com.uvc.data.UserInfoData;
import com.uvc.services.MessengerMessageInterface;
import protocol.MessageBuffer;
import security.cipher.MessageCipher;

public class ChatMessage {

    public MessageBuffer buffer;
    public UserInfoData userInfo;
    public String header;
    public String text;

    public ChatMessage(MessengerMessageInterface message, String text) {
        this.buffer = new MessageBuffer();
        this.buffer.setSource(message);
        this.setText(text);
    }

    ChatMessage(MessengerMessageInterface message, UserInfoData userInfo, int key, String text) {
        this.buffer = new MessageBuffer();
        this.buffer.setSource(message);
        this.userInfo = userInfo;
        // The buffer text is decoded in place only when flag 0x200 is set, the text is not empty,
        // the message version is at least 300 and the message is not a command request.
        if ((this.buffer.flags & 512) > 0 && this.buffer.text.length() > 0 && message.getMessageVersion() >= 300 && !message.isMessageCmdRequest()) {
            this.buffer.text = MessageCipher.transform(this.buffer.text, this.buffer.srcUserIdCode, key, 128);
        }

        if (text != null) {
            this.setMessageText(text, key);
        }

    }

    public final void setMessageText(String text, int key) {
        String body = text;
        // The prefix is removed before decoding, so only the body goes through the transform.
        // "UVC10 hi" becomes "hi".
        if (text.startsWith("UVC10 ")) {
            body = text.substring("UVC10 ".length());
        }

        // flag 0x200: the body is encoded
        if ((this.buffer.getMessageFlags() & 512) > 0) {
            body = MessageCipher.transform(body, this.buffer.getSrcUserIDCode(), key, 128);
        }

        // flag 0x400: the first line is a header
        if ((this.buffer.getMessageFlags() & 1024) > 0) {
            // The split runs on the decoded body. "Re\rHello" gives the header "Re" and the text
            // "Hello". Without a carriage return the header keeps its earlier value.
            int indexOf = body.indexOf(13);
            if (indexOf != -1) {
                this.header = body.substring(0, indexOf);
                body = body.substring(indexOf + 1);
            }
        }

        this.setText(body);
    }

    public final void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public MessageBuffer getBuffer() {
        return this.buffer;
    }

}
