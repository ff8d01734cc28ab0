package com.uvc.gui.dialog;

/**
 * How a dialog hosting a detail panel behaves: STANDARD is an ordinary dialog window.
 */
public enum DialogMode {STANDARD}
