package app.xml;

/**
 * Receives an element's value and token attributes from Helpers.applyAttributes.
 */
public interface AttributeSink {
	void setValue(String value);

	void setToken(String token);
}
