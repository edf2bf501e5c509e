/*
 * Stand-in for the libfbphone SIP engine (not the real one): a Robolectric shadow of
 * phone.fb.JNILibrary that skips System.loadLibrary and answers the native methods.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import phone.fb.JNILibrary;

@Implements(JNILibrary.class)
public class ShadowJNILibrary {

	@Implementation
	protected static void __staticInitializer__() {
	}
}
