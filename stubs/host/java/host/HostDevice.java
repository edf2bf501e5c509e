/*
 * The host's part of a run under Robolectric (not app code): the device settings that a phone
 * would have, set through Robolectric's shadows, the service stand-in started on loopback, and the
 * services that the app asks Android to start, started as Android would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class HostDevice {

	private static final Map<String, Service> running = new LinkedHashMap<String, Service>();
	private static int startId = 0;

	private HostDevice() {
	}

	/**
	 * Background data on, Wi-Fi and mobile networks with Wi-Fi active, the SIM's line number (null
	 * for none), every sound playable for half a second, no service running yet, and the service
	 * stand-in up; the SIP engine stand-in and an empty address book start afresh.
	 */
	public static ServiceApiServer prepare(String lineNumber) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setBackgroundDataSetting(true);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(lineNumber);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		running.clear();
		ShadowJNILibrary.reset();
		ContactsStandIn.register();
		return ServiceApiServer.start();
	}

	private static NetworkInfo network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Starts the services the app asked for, creating each once; returns their class names. */
	@SuppressWarnings("unchecked")
	public static List<String> runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service service = running.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create().get();
				running.put(name, service);
				List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
				for (Service s : running.values()) {
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.service = new android.content.ComponentName(app, s.getClass());
					infos.add(info);
				}
				shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
			}
			service.onStartCommand(intent, 0, ++startId);
			started.add(name);
		}
		return started;
	}
}
