/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: named header values, in
 * the order they were set.
 */
package net.sf.jml.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringHolder {

	private final Map<String, String> properties = new LinkedHashMap<>();

	public void setProperty(String name, Object value) {
		properties.put(name, String.valueOf(value));
	}

	/** The value set under name, or null. */
	public String getProperty(String name) {
		return properties.get(name);
	}

	/** One "name: value" line, ended by CRLF, per property. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> property : properties.entrySet()) {
			text.append(property.getKey()).append(": ").append(property.getValue()).append("\r\n");
		}
		return text.toString();
	}
}
