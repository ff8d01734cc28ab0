package com.uvc.module;

import com.uvc.data.ModuleItemData;

/**
 * A module that opens items of its kind (a contact, an appointment, ...).
 */
public interface ModuleItemInterface {

	/** Opens the item; false when this module does not hold it. */
	public boolean openItem(ModuleItemData item, Object owner);
}
