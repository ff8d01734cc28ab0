package com.uvc.swingext;

/**
 * The searching component: it decides how a text matches the typed search text.
 */
public interface SearchableFeedbackInterface {

	public boolean matches(String text, String searchText);
}
