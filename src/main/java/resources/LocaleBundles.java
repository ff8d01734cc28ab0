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
