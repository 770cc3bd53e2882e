package app.state;

/**
 * Set once the billing providers have been created for this process.
 */
public class BillingFactoryState {
	public static boolean initialized;
}
