package com.uvc.ui;

/**
 * The combo box model of the sender accounts.
 */
public class AccountComboModel extends ListComboBoxModel {

	public AccountComboModel(Object[] accounts, boolean selectFirst){
		super(accounts, selectFirst);
	}
}
