package com.uvc.ui;

import java.util.List;

/**
 * The combo box model of the users to pick from.
 */
public class UserComboModel extends ListComboBoxModel {

	public UserComboModel(Object[] users, boolean selectFirst){
		super(users, selectFirst);
	}

	public UserComboModel(List users, boolean selectFirst){
		super(users, selectFirst);
	}
}
