/*
 * Stand-in for the Flurry analytics client (not the real library): it keeps the sessions and
 * events the app reports in memory and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	private static int sessions = 0;
	private static final List<String> events = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (sessions > 0) {
			sessions--;
		}
	}

	public static synchronized void logEvent(String eventId) {
		events.add(eventId);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		events.add(eventId + parameters);
	}

}
