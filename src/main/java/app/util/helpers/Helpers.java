package app.util.helpers;

import android.os.Parcel;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ErrorLogger;
import app.billing.aidl.BillingService;
import app.xml.AttributeSink;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * Permite varias soluciones para problemas varios.
 *
 */
public class Helpers {

	/**
	 * Subtracts "min" from "percent", multiplies the difference by "max"
	 * and adds "minOut".
	 */
	public static float lerp( float percent, float min, float max, float minOut){
		// Despite the names, max acts as a scale factor, not an upper bound. With percent 0.5, min
		// 0.25, max 4 and minOut 1 the result is 2.
		return (percent - min) * max + minOut;
	}

	/**
	 * Sums the 4 given ints and returns the total.
	 */
	public static int sumInts(int first, int second, int third, int fourth) {
		// Int overflow wraps silently; no check is made.
		return first + second + third + fourth;
	}

	/**
	 * Concat the 2 given Strings and return the result
	 */
	public static String concat(String first, String second) {
		return first + second;
	}

	/**
	 * Concat the 3 given Strings and return the result
	 */
	public static String concatThree(String first, String second, String third) {
		return first + second + third;
	}

	/**
	 * Appends the 2 given Strings to the builder and returns its content.
	 */
	public static String appendTwo(StringBuilder stringBuilder, String first, String second) {
		// The builder is mutated, so earlier content stays at the front of the returned string and
		// the caller's builder keeps the appended text.
		stringBuilder.append(first);
		stringBuilder.append(second);
		return stringBuilder.toString();
	}

	/**
	 * Appends the 3 given Strings to the builder and returns its content.
	 */
	public static String appendThree(StringBuilder stringBuilder, String first, String second, String third) {
		stringBuilder.append(first);
		stringBuilder.append(second);
		stringBuilder.append(third);
		return stringBuilder.toString();
	}
	/**
	 * Appends the 4 given Strings to the builder and returns its content.
	 */
	public static String appendFour(StringBuilder stringBuilder, String first, String second, String third, String fourth) {
		stringBuilder.append(first);
		stringBuilder.append(second);
		stringBuilder.append(third);
		stringBuilder.append(fourth);
		return stringBuilder.toString();
	}

	/**
	 * Place the current position description with the given text and return the result.
	 */
	public static String describeAndAppend(XmlPullParser parser, StringBuilder tagString, String text) {
		// The parser's position description goes before the text, which suits prefixing parse
		// error messages.
		tagString.append(parser.getPositionDescription());
		tagString.append(text);
		return tagString.toString();
	}
	
	/**
	 * Creates a new StringBuilder() with the given text;
	 */
	public static StringBuilder newBuilderWith(String text) {
		return new StringBuilder().append(text);

	}

	/**
	 * Just appends 4 given Strings in the specified builder
	 */
	public static void appendFourInto(StringBuilder stringBuilder,
			String first, String second, String third, String fourth) {
		stringBuilder.append(first);
		stringBuilder.append(second);
		stringBuilder.append(third);
		stringBuilder.append(fourth);

	}

	/**
	 * Element.getAttribute returns an empty string, not null, for a missing attribute, so the sink
	 * always receives non-null values.
	 */
	public static void applyAttributes(Element opt, String attributeValuePointer, 
			AttributeSink attributeSink, String attributeTokenPointer) {
		attributeSink.setValue(opt.getAttribute(attributeValuePointer));
		attributeSink.setToken(opt.getAttribute(attributeTokenPointer));
	}

	/**
	 * Minimal tool for scaling and adding a value to a int.
	 * Multiplies "toScale" by "scaler" and divides by "divider" and sums the result with "toAdd"
	 */
	public static int scaleAndOffset(int toScale, int scaler, int divider,
			int toAdd) {
		// The multiplication happens before the division, so precision is kept before truncation.
		// With 7 * 3 / 2 + 1 the result is 11, whereas 7 / 2 * 3 + 1 would give 10. A divider of 0
		// throws ArithmeticException, and a large toScale * scaler can overflow int before the
		// division.
		return toScale * scaler / divider + toAdd;
	}

	/**
	 * Passes the message and throwable to the ErrorLogger and returns a new empty RemoteException. 
	 */
	public static RemoteException logAsRemoteException(String msg, Throwable e) {
		// The returned exception carries neither the message nor the cause, so callers that need
		// details must rely on the log. The caller is expected to throw it.
		ErrorLogger.logError(msg, e);
		return new RemoteException();
	}

    /**
     * Reads a strong binder from the provided parcel, wraps it as an interface and recycles the parcel.
     */
	public static BillingService readBinderInterface(Parcel parcel) {
		// The binder must be read before recycle; the parcel cannot be used by the caller after
		// this returns.
		BillingService service = BillingService.Stub
				.asInterface(parcel.readStrongBinder());
		parcel.recycle();
		return service;
	}
	
	/**
	 * Creates a new StringBuilder() using the given int and text;
	 */
	public static String buildKeyed(int initialSize, String text, int classData) {
        // initialSize is only a capacity hint; the result length does not depend on it.
        StringBuilder stringBuilder1 = new StringBuilder(initialSize);
        stringBuilder1.append(text);
        stringBuilder1.append(classData);
        return stringBuilder1.toString();
	}
	
	/**
	 * Creates a new StringBuilder() using the given int and text;
	 */
	public static String buildKeyedPair(int initialSize, String text,
			int classData, String text1, int classData1) {
        StringBuilder stringBuilder1 = new StringBuilder(initialSize);
        stringBuilder1.append(text);
        stringBuilder1.append(classData);
        stringBuilder1.append(text1);
        stringBuilder1.append(classData1);
        return stringBuilder1.toString();
	}

	/**
	 * Reuses the String builder passed appending the view's description.
	 */
	public static String appendViewInfo(RecyclerView recyclerView, StringBuilder sBuilder) {
		// Appends onto the caller's builder, so its previous content stays in the result.
		sBuilder.append(recyclerView.toString());
		return sBuilder.toString();
	}
	

	/**
	 * Concatenates the given String and int.
	 */
	public static String concatInt(String old, int newT) {
		old = old + newT;
		return old;
	}

	/**
	 * Simple concat of the incoming data.
	 */
	public static String concatWithObject(String one, Fragment two, String three) {
		return one + two + three;
	}


}
