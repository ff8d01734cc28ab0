package com.uvc.ui;

import com.uvc.gui.TitledSeparator;

/**
 * The heading of a section on an option page: a title followed by a line (com.uvc.gui.TitledSeparator under its other name).
 */
public class SectionHeader extends TitledSeparator {
}
