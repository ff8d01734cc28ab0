package com.uvc.ui;

import com.uvc.gui.RadioButton;

/**
 * A radio button for option pages (com.uvc.gui.RadioButton under its other name).
 */
public class StyledRadioButton extends RadioButton {
}
