/*
 * The host's part of a run under Robolectric (not app code): the device settings that a phone
 * would have, set through Robolectric's shadows, and the service stand-in started on loopback.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

public final class HostDevice {

	private HostDevice() {
	}

	/** Background data on, the SIM's line number (null for none), the service stand-in up. */
	public static ServiceApiServer prepare(String lineNumber) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(lineNumber);
		return ServiceApiServer.start();
	}
}
