package com.uvc.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model of texts: the values of a bundle (ordered by their keys when sorted is set,
 * numeric keys by number) or the given texts.
 */
public class ComboModel extends DefaultComboBoxModel {

	public ComboModel(ResourceBundle bundle, boolean sorted){
		super(values(bundle, sorted));
	}

	public ComboModel(String[] texts, boolean sorted){
		super(texts);
	}

	public ComboModel(List items){
		super(items.toArray());
	}

	private static Object[] values(ResourceBundle bundle, boolean sorted){
		List keys = new ArrayList();
		for(Enumeration e = bundle.getKeys(); e.hasMoreElements(); ){
			keys.add(e.nextElement());
		}
		if(sorted){
			Collections.sort(keys, (a, b) -> {
				String first = (String) a;
				String second = (String) b;
				if(first.matches("\\d+") && second.matches("\\d+")){
					return Long.compare(Long.parseLong(first), Long.parseLong(second));
				}
				return first.compareTo(second);
			});
		}
		Object[] values = new Object[keys.size()];
		for(int i = 0; i < values.length; i++){
			values[i] = bundle.getString((String) keys.get(i));
		}
		return values;
	}
}
