package com.uvc.gui;

import javax.swing.JTextPane;

/**
 * A styled text that is filled in code and then printed, such as the header of a printed message.
 */
public class FileImportDialog extends JTextPane {
}
