package resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The text bundles of the program, by name ("Resources/Messenger/LocaleInfo", "FontSizeText").
 * A key that a bundle does not hold reads as the key itself.
 */
public class LocaleBundles {

	private static final Map bundles = new HashMap();

	public static synchronized ResourceBundle getBundle(String name){
		ResourceBundle bundle = (ResourceBundle) bundles.get(name);
		if(bundle == null){
			bundle = new KeyBundle(name);
			bundles.put(name, bundle);
		}
		return bundle;
	}

	/**
	 * The texts of a list bundle (such as "FollowUpStatusText"): its entries "0", "1", ... in
	 * order, up to the first missing one.
	 */
	public static String[] getStringArray(String name){
		ResourceBundle bundle = getBundle(name);
		java.util.ArrayList texts = new java.util.ArrayList();
		for(int i = 0; bundle.keySet().contains(Integer.toString(i)); i++){
			texts.add(bundle.getString(Integer.toString(i)));
		}
		return (String[]) texts.toArray(new String[texts.size()]);
	}

	/** A person's name as shown: the given, middle and last names that are not empty, in that order. */
	public static String formatName(String middleName, String firstName, String lastName){
		StringBuilder name = new StringBuilder();
		String[] parts = {firstName, middleName, lastName};
		for(int i = 0; i < parts.length; i++){
			if(parts[i] != null && parts[i].trim().length() > 0){
				if(name.length() > 0){
					name.append(' ');
				}
				name.append(parts[i].trim());
			}
		}
		return name.toString();
	}

	/** The file-name suffix of the current locale's pages: empty for the default locale. */
	public static String getLocaleSuffix(){
		return "";
	}

	private static class KeyBundle extends ResourceBundle {

		private final ResourceBundle texts;

		KeyBundle(String name){
			ResourceBundle found = null;
			try{
				found = ResourceBundle.getBundle(name.replace('/', '.'));
			}catch(MissingResourceException e){
			}
			texts = found;
		}

		protected Object handleGetObject(String key){
			if(texts != null && texts.containsKey(key)){
				return texts.getObject(key);
			}
			return key;
		}

		public Enumeration getKeys(){
			return texts != null ? texts.getKeys() : Collections.emptyEnumeration();
		}
	}
}
