/*
 * Serializable pair of two mutable string fields, key and value, either possibly null.
 */
package app.gallery;

import java.io.Serializable;

public class StringPair implements Serializable {
	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String key;
	public String value;
}
