package com.uvc.ui;

import com.uvc.gui.CheckBox;

/**
 * A check box for option pages (com.uvc.gui.CheckBox under its other name).
 */
public class CustomCheckBox extends CheckBox {
}
