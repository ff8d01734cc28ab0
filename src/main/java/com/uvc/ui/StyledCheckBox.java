package com.uvc.ui;

/**
 * A check box for option pages (a CustomCheckBox under its other name).
 */
public class StyledCheckBox extends CustomCheckBox {
}
