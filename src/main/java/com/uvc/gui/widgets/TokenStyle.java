package com.uvc.gui.widgets;

/**
 * The look of a token label: a close mark, a media item, a recipient chip or a link.
 */
public enum TokenStyle {CLOSE, MEDIA, CHIP, LINK}
