package com.lorberex.serversman050;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import host.HostDevice;
import host.ServiceApiServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The host for each test: a device with a SIM, the service stand-in, and fresh app singletons. */
public abstract class AppTest {

	static final String SIM = "09011112222";
	static final String NUMBER = "05011112222";
	static final String ACCOUNT = "user1";
	static final String PASSWORD = "pass1";
	static final String MAC = "00:11:22:33:44:55";

	ServiceApiServer server;

	/**
	 * Static fields outlive a test, so the singletons are cleared to keep one test's state out of
	 * the next.
	 */
	@Before
	public void prepareHost() throws Exception {
		server = HostDevice.prepare(SIM);
		server.reset();
		for (Class<?> c : new Class<?>[] {phone.fb.history.CallHistoryManager.class, phone.fb.history.HistoryMaker.class,
				phone.fb.arrival.IncomingActivityHelper.class, phone.fb.NotifyControler.class,
				phone.fb.dial.CallSoundManager.class, phone.fb.JNILibrary.class}) {
			// Each listed class keeps its instance in m_inst; clearing it makes the next
			// getInstance build a fresh one.
			ReflectionHelpers.setStaticField(c, "m_inst", null);
		}
		// Reset so the engine initializes and registers again in each test.
		ReflectionHelpers.setStaticField(phone.fb.JNILibrary.class, "m_initialized", false);
		ReflectionHelpers.setStaticField(phone.fb.JNILibrary.class, "m_registered", false);
		// Each test starts as a first launch of the phone service.
		ReflectionHelpers.setStaticField(phone.fb.PhoneService.class, "isFirstLaunch", true);
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The subscriber of this device, provisioned on the stand-in. */
	void provision() {
		server.provision(SIM, ACCOUNT, PASSWORD, NUMBER, NUMBER + "@sip.example", "sip-secret");
	}

	/** An account signed up earlier on this device: saved credentials, the device bound by entry. */
	void signedUp() {
		provision();
		// The device is bound by entry before the app starts, so the saved credentials below match
		// the server's record.
		SPhoneApiInterface.entry(null, ACCOUNT, PASSWORD, MAC);
		prefs().edit().putString("keyCCAccount", ACCOUNT).putString("keyCCPassword", PASSWORD)
				.putString("macaddress", MAC).putString("keyAccount", "el" + NUMBER).commit();
	}

	/** The screen shown above the sliding menu. */
	static android.support.v4.app.Fragment content(TopActivity top) {
		return top.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Five rounds of idling with real sleeps let worker threads post back; the last idle then runs
	 * tasks delayed up to a second.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Runs the main looper until the condition holds, as the app's worker threads finish. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fifteen seconds of real time, after which the test fails.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		settle();
	}
}
