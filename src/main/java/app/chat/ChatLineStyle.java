/*
 * Holds the colours and fonts for chat message text and for its timestamp, and turns them into
 * Swing text styles on a pane. serialize writes an optional "V1\r" header and then two records,
 * one for the message and one for the timestamp. Each record has nine tab-separated values and
 * ends in a tab and a carriage return. parse reads that form back and starts from navy-on-white
 * plain 14-point Dialog defaults. applyStyles has to run before the style and timestampStyle
 * fields hold anything.
 */
package app.chat;

import app.messenger.Contact;
import com.uvc.data.UserInfoData;
import com.uvc.utils.StringUtils;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

public class ChatLineStyle {

    public Color background;
    public Color foreground;
    public Font font;
    public Color timestampBackground;
    public Color timestampForeground;
    public Font timestampFont;
    Contact recipient;
    Style style;
    Style timestampStyle;
    int fontSize;
    int timestampFontSize;
    UserInfoData user;

    public ChatLineStyle(Color background, Color foreground, Font font, Color timestampBackground, Color timestampForeground, Font timestampFont) {
        this.background = background;
        this.foreground = foreground;
        this.font = font;
        this.timestampBackground = timestampBackground;
        this.timestampForeground = timestampForeground;
        this.timestampFont = timestampFont;
    }

    public static String stripHeader(String text) {
        // Everything up to and including the first carriage return (13) is dropped, so
        // "V1\r255\t..." becomes "255\t...". With no carriage return, indexOf gives -1 and the
        // whole text is kept.
        return text.substring(text.indexOf(13) + 1);
    }

    public static ChatLineStyle parse(String line, boolean hasHeader) {
        ChatLineStyle style = new ChatLineStyle(new Color(255, 255, 255), new Color(0, 0, 128), new Font("Dialog", 0, 14), new Color(255, 255, 255), new Color(0, 0, 128), new Font("Dialog", 0, 14));
        if (line.length() == 0) {
            return style;
        } else {
            // With hasHeader set, the text up to the first carriage return is discarded whatever
            // it holds, so the header has to be present.
            if (hasHeader) {
                line = stripHeader(line);
            }

            // tab-separated values; the second line's first value still carries the '\r'
            try {
                // Each field is assigned only after its values parse. A failure partway through is
                // swallowed: fields set before it keep the parsed values, and the rest keep the
                // defaults.
                String[] parts = StringUtils.split(line, '\t');
                style.background = new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                style.foreground = new Color(Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
                style.font = new Font(parts[6], Integer.parseInt(parts[7]), Integer.parseInt(parts[8]));
                style.timestampBackground = new Color(Integer.parseInt(parts[9].substring(1)), Integer.parseInt(parts[10]), Integer.parseInt(parts[11]));
                style.timestampForeground = new Color(Integer.parseInt(parts[12]), Integer.parseInt(parts[13]), Integer.parseInt(parts[14]));
                style.timestampFont = new Font(parts[15], Integer.parseInt(parts[16]), Integer.parseInt(parts[17]));
            } catch (Throwable ignore) {
            }

            return style;
        }
    }

    public String serialize(boolean withHeader) {
        StringBuilder builder = new StringBuilder();
        if (withHeader) {
            builder.append("V1\r");
        }

        builder.append(this.background.getRed()).append('\t').append(this.background.getGreen()).append('\t').append(this.background.getBlue()).append('\t');
        builder.append(this.foreground.getRed()).append('\t').append(this.foreground.getGreen()).append('\t').append(this.foreground.getBlue()).append('\t');
        // The record ends in a tab and then a carriage return, so after splitting on tabs the next
        // record's first value starts with '\r'. That is why parse calls substring(1) on parts[9].
        builder.append(this.font.getFamily()).append('\t').append(this.font.getStyle()).append('\t').append(this.font.getSize()).append("\t\r");
        builder.append(this.timestampBackground.getRed()).append('\t').append(this.timestampBackground.getGreen()).append('\t').append(this.timestampBackground.getBlue()).append('\t');
        builder.append(this.timestampForeground.getRed()).append('\t').append(this.timestampForeground.getGreen()).append('\t').append(this.timestampForeground.getBlue()).append('\t');
        builder.append(this.timestampFont.getFamily()).append('\t').append(this.timestampFont.getStyle()).append('\t').append(this.timestampFont.getSize()).append("\t\r");
        return builder.toString();
    }

    void applyStyles(JTextPane textPane, int messageFontSize, int timestampFontSize) {
        // Each call adds a new unnamed style with no parent to the pane and replaces the
        // previously stored one.
        this.style = textPane.addStyle(null, null);
        StyleConstants.setFontFamily(this.style, this.font.getFamily());
        StyleConstants.setBold(this.style, this.font.isBold());
        StyleConstants.setItalic(this.style, this.font.isItalic());
        // A size of 0 means the font's own size is used: with 0 and a 14-point font the style gets
        // 14, while a request of 12 gives 12.
        StyleConstants.setFontSize(this.style, messageFontSize == 0 ? this.font.getSize() : messageFontSize);
        // A white background is left unset, so the pane's own background shows behind the text.
        if (!Color.white.equals(this.background)) {
            StyleConstants.setBackground(this.style, this.background);
        }

        StyleConstants.setForeground(this.style, this.foreground);
        this.timestampStyle = textPane.addStyle(null, null);
        StyleConstants.setFontFamily(this.timestampStyle, this.timestampFont.getFamily());
        StyleConstants.setBold(this.timestampStyle, this.timestampFont.isBold());
        StyleConstants.setItalic(this.timestampStyle, this.timestampFont.isItalic());
        StyleConstants.setFontSize(this.timestampStyle, timestampFontSize == 0 ? this.timestampFont.getSize() : timestampFontSize);
        if (!Color.white.equals(this.timestampBackground)) {
            StyleConstants.setBackground(this.timestampStyle, this.timestampBackground);
        }

        StyleConstants.setForeground(this.timestampStyle, this.timestampForeground);
    }

}
