package com.uvc.ui;

import javax.swing.JTextField;

/**
 * A text field for option pages.
 */
public class CustomTextField extends JTextField {
}
