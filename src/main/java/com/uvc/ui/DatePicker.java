package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;

/**
 * A date field in the locale's short date format; it may be left empty when that is allowed.
 */
public class DatePicker extends JFormattedTextField {

	private boolean emptyAllowed;

	public DatePicker(){
		super(LocaleUtils.getDateFormat(DateFormat.SHORT));
		setColumns(10);
	}

	public void setEmptyAllowed(boolean emptyAllowed){
		this.emptyAllowed = emptyAllowed;
	}

	public void setDate(Date date){
		setValue(date);
	}

	/** The entered date, or null when the field is empty (and empty is allowed). */
	public Calendar getCalendar(){
		if(emptyAllowed && getText().trim().length() == 0){
			setValue(null);
			return null;
		}
		try{
			commitEdit();
		}catch(ParseException e){
			setValue(getValue());
		}
		Date date = (Date) getValue();
		if(date == null){
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
