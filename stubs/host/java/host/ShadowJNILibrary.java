/*
 * Plain stand-in for the libfbphone SIP engine and the telephone network behind it (not the real
 * engine): a Robolectric shadow of phone.fb.JNILibrary that skips System.loadLibrary, answers the
 * native methods from its own state and calls the app back through phone.fb.arrival.IncomingHandler,
 * as the engine's callbacks do (here on the main looper). A run plays the far end with ringIn,
 * answer, refuse, hangUp and qualityAlert. Each call that connects or ends is added to the web API
 * stand-in's call records.
 */
package host;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import phone.fb.JNILibrary;
import phone.fb.arrival.IncomingHandler;

@Implements(JNILibrary.class)
public class ShadowJNILibrary {

	/** One call through the engine. */
	public static class Call {
		public final int id;
		public final String number;
		public final boolean incoming;
		final String sipCallId = UUID.randomUUID() + "@127.0.0.1";
		final long ringing = System.currentTimeMillis();
		long connected = 0;
		boolean ended = false;

		Call(int id, String number, boolean incoming) {
			this.id = id;
			this.number = number;
			this.incoming = incoming;
		}
	}

	private static final Map<Integer, Call> calls = new HashMap<Integer, Call>();
	private static final List<Integer> dtmf = new ArrayList<Integer>();
	private static String[] settings;
	private static boolean registered;
	private static boolean muted;
	private static int speaker;
	private static int aecMode = -1;
	private static int reconnects;
	private static int nextId = 1;

	public static synchronized void reset() {
		calls.clear();
		dtmf.clear();
		settings = null;
		registered = false;
		muted = false;
		speaker = 0;
		aecMode = -1;
		reconnects = 0;
		nextId = 1;
	}

	/**
	 * Robolectric runs this empty body in place of JNILibrary's static initializer, so none of
	 * that initializer's code runs.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected String unimplementedStringFromJNI() {
		return null;
	}

	/** Keeps the settings in the order PhoneService passes them; registers with a SIP account. */
	@Implementation
	protected String INIT(String uniqueId, String displayName, String userName, String account, String password,
			String broker, String elServerIp, String elServerPort, String remoteUa, int remoteUaPort,
			String sipUsername, String sipDomain, String sipPassword, int codec, boolean numberDisplay, int useUdp) {
		synchronized (ShadowJNILibrary.class) {
			settings = new String[] {uniqueId, displayName, userName, account, password, broker, elServerIp,
					elServerPort, remoteUa, String.valueOf(remoteUaPort), sipUsername, sipDomain, sipPassword,
					String.valueOf(codec), String.valueOf(numberDisplay), String.valueOf(useUdp)};
		}
		final boolean ok = !empty(sipUsername) && !empty(sipDomain) && !empty(sipPassword);
		callback(() -> {
			IncomingHandler.initialized(ok);
			if (ok) {
				register();
			}
		});
		return ok ? "OK" : "NG";
	}

	@Implementation
	protected String FINALIZE() {
		registered = false;
		return "OK";
	}

	@Implementation
	protected void EXIT() {
		registered = false;
	}

	@Implementation
	protected void RECONNECT(boolean force, int useUdp) {
		reconnects++;
		if (settings != null) {
			callback(ShadowJNILibrary::register);
		}
	}

	@Implementation
	protected int CALL(String fullUrl, String key, String mode) {
		synchronized (ShadowJNILibrary.class) {
			Call call = new Call(nextId++, fullUrl, false);
			calls.put(call.id, call);
			return call.id;
		}
	}

	@Implementation
	protected String RECV(int cid) {
		final Call call = calls.get(cid);
		if (call == null || call.ended) {
			return "NG";
		}
		call.connected = System.currentTimeMillis();
		callback(() -> IncomingHandler.establishedCall(call.number, call.id));
		return "OK";
	}

	@Implementation
	protected String END(int cid) {
		Call call = calls.get(cid);
		if (call == null || call.ended) {
			return "NG";
		}
		end(call);
		return "OK";
	}

	@Implementation
	protected String DTMF(int digit) {
		synchronized (ShadowJNILibrary.class) {
			dtmf.add(digit);
		}
		return "OK";
	}

	@Implementation
	protected void MUTE(boolean mute) {
		muted = mute;
	}

	@Implementation
	protected void SPEAKER(int on) {
		speaker = on;
	}

	@Implementation
	protected void setAECMode(int option, int tailLength, int delayLength) {
		aecMode = option == 0 ? -1 : tailLength;
	}

	// ---- the far end, played by a run ----

	/** A call rings in from that number; returns its call id. */
	public static int ringIn(String number) {
		final Call call;
		synchronized (ShadowJNILibrary.class) {
			call = new Call(nextId++, number, true);
			calls.put(call.id, call);
		}
		callback(() -> IncomingHandler.incomingCall(call.number, call.id));
		return call.id;
	}

	/** The far end answers the newest outgoing call. */
	public static void answer() {
		final Call call = latest(false);
		call.connected = System.currentTimeMillis();
		callback(() -> IncomingHandler.establishedCall(call.number, call.id));
	}

	/** The far end refuses the newest outgoing call with a SIP code, e.g. 486. */
	public static void refuse(final int code) {
		final Call call = latest(false);
		callback(() -> IncomingHandler.statusChange("CALL_STATE_CLOSED", "LOCAL", "INVITE", String.valueOf(code)));
		end(call);
	}

	/** The far end hangs up the newest call. */
	public static void hangUp() {
		end(latest(null));
	}

	public static void qualityAlert() {
		callback(IncomingHandler::QualityAlert);
	}

	// ---- state a run can read ----

	public static synchronized String[] getSettings() {
		return settings;
	}

	public static boolean isRegistered() {
		return registered;
	}

	public static boolean isMuted() {
		return muted;
	}

	public static int getSpeaker() {
		return speaker;
	}

	public static int getAecMode() {
		return aecMode;
	}

	public static int getReconnects() {
		return reconnects;
	}

	public static synchronized List<Integer> getDtmf() {
		return new ArrayList<Integer>(dtmf);
	}

	/** The newest call, or null. */
	public static synchronized Call getLatestCall() {
		return latest(null);
	}

	private static synchronized Call latest(Boolean incoming) {
		Call found = null;
		for (Call call : calls.values()) {
			if (!call.ended && (incoming == null || call.incoming == incoming) && (found == null || call.id > found.id)) {
				found = call;
			}
		}
		return found;
	}

	private static void register() {
		registered = true;
		IncomingHandler.registerState("0");
	}

	private static void end(final Call call) {
		call.ended = true;
		long now = System.currentTimeMillis();
		boolean connected = call.connected > 0;
		String own = settings == null ? null : settings[2];
		String other = call.incoming ? call.number : dialled(call.number);
		try {
			ServiceApiServer.start().addRecord(call.incoming ? other : own, call.incoming ? own : other,
					connected ? call.connected : call.ringing, now, connected, call.sipCallId);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		callback(() -> IncomingHandler.endCall(call.number, call.sipCallId));
	}

	/** The number called, without the app's outside-line "0" and a "184"/"186" prefix. */
	private static String dialled(String number) {
		String n = number.startsWith("0") ? number.substring(1) : number;
		return n.startsWith("184") || n.startsWith("186") ? n.substring(3) : n;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static void callback(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
