/*
 * Stand-in for Google's GCM client library (not the real one): an IntentService that hands the
 * registration and message intents to the app's callbacks. A run plays Google by starting the
 * app's GCMIntentService with ACTION_MESSAGE and the message's extras.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			// Every RECEIVE intent goes to onMessage here, whereas the real library routes
			// deleted-messages notices to onDeletedMessages.
			onMessage(context, intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra(EXTRA_ERROR) != null) {
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
				GCMRegistrar.setRegistrationId(context, "");
				GCMRegistrar.setRegisteredOnServer(context, false);
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
			} else {
				String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
		}
	}
}
