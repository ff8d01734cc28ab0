/*
 * Wraps the given style sheet in a BaseStyleSheet and fixes its indent at 0.
 */
package app.messenger.ui;

import com.uvc.gui.html.BaseStyleSheet;

import javax.swing.text.html.StyleSheet;

class MessageStyleSheet extends BaseStyleSheet {

    private final int indent;
    private int spacing;
    private int padding;
    private int borderWidth;
    private int depth;

    public MessageStyleSheet(StyleSheet sheet) {
    	super(sheet);
    	indent = 0;
    }
}
