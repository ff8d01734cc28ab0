package com.uvc.ui;

/**
 * A text field for dialog input (a CustomTextField under its other name).
 */
public class InputTextField extends CustomTextField {
}
