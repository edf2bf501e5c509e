/*
 * Drives calling through the app with the native library shadowed. The shadow records engine
 * settings, placed calls, mute and DTMF tones, and the tests fire engine events such as answer,
 * refusal, ring-in and hang-up. Most tests begin with readyToCall, dial digits on the top screen,
 * and take the call screen off the started-activity queue with callScreen. They then check its
 * views, toasts, notifications and the stored call history.
 */
package com.lorberex.serversman050;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorberex.serversman050.call.DialingFragment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import host.HostDevice;
import host.ShadowJNILibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import phone.fb.JNILibrary;
import phone.fb.PhoneService;
import phone.fb.history.CallHistoryItem;
import phone.fb.history.CallHistoryManager;

/** Jobs 4, 5, 7 and 8 through the SIP engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTest {

	/**
	 * Signs up and launches the top screen, then waits until an auth code is saved. The phone
	 * service must be among the services HostDevice runs, and the engine must report registration
	 * before any call is placed.
	 */
	private TopActivity readyToCall() throws Exception {
		signedUp();
		final TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		waitFor(() -> prefs().getString("keyAuthcode", null) != null);
		assertTrue(HostDevice.runStartedServices().contains(PhoneService.class.getName()));
		waitFor(() -> JNILibrary.getInstance().getRegister());
		return top;
	}

	private static Notification notice() {
		NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the phone service's notification by its fixed id, so each call sees its latest
		// text and icon.
		return shadowOf(nm).getNotification(PhoneService.NOTIFICATION_ID);
	}

	private static DialingFragment callScreen(String type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other activities may have been started before it, so the queue is drained until the call
		// screen turns up; a null intent means it never was started.
		while (intent != null && !DialingFragment.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("the call screen was not opened", intent);
		assertEquals(type, intent.getStringExtra("TYPE"));
		// The call screen is built from the intent the app sent, so it sees the same extras and
		// data.
		return Robolectric.buildActivity(DialingFragment.class, intent).setup().get();
	}

	private static void dial(Activity top, String digits) {
		// Index i holds the key for digit i: index 0 is numBtn11, the zero key, and indexes 1 to 9
		// are numBtn1 to numBtn9, so "03" presses numBtn11 then numBtn3.
		int[] keys = {R.id.numBtn11, R.id.numBtn1, R.id.numBtn2, R.id.numBtn3, R.id.numBtn4, R.id.numBtn5,
				R.id.numBtn6, R.id.numBtn7, R.id.numBtn8, R.id.numBtn9};
		for (char c : digits.toCharArray()) {
			// Only digits may be passed; any other character indexes outside the array.
			top.findViewById(keys[c - '0']).performClick();
		}
		top.findViewById(R.id.callBtn).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** Lets the call timer count that many seconds of real time. */
	private static void talk(final Activity call, int seconds) throws Exception {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The timer text is minutes and seconds, so 2 seconds formats as "00:02"; the one-second
		// idle first lets posted timer ticks run before polling starts.
		final String shown = String.format("00:%02d", seconds);
		waitFor(() -> text(call, R.id.time).equals(shown));
	}

	@Test
	public void phoneServiceRegistersAndReconnectsOnNetworkChange() throws Exception {
		readyToCall();
		String[] settings = ShadowJNILibrary.getSettings();
		// Setting 0 must be the unique id made from the MAC, settings 2 and 10 the subscriber
		// number, 11 the domain after the at sign of the provisioned SIP address, and 12 its
		// secret.
		assertEquals(SPhoneApiInterface.createUniqueId(MAC), settings[0]);
		assertEquals(NUMBER, settings[2]);
		assertEquals(NUMBER, settings[10]);
		assertEquals("sip.example", settings[11]);
		assertEquals("sip-secret", settings[12]);
		assertEquals("通話可能です", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.notification_connected, notice().icon);
		// a change of network type asks the engine to reconnect; no network tells the user
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		// The assertion allows one reconnect for the two broadcasts, so the wifi broadcast alone
		// must not trigger one.
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals(1, ShadowJNILibrary.getReconnects());
		// With no active network, the notification text must change to the not-connected message.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals("通話できません", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void dialOutTalkEndAndCharge() throws Exception {
		TopActivity top = readyToCall();
		dial(top, "0312345678");
		DialingFragment call = callScreen("dialing");
		// The engine gets the dialled number with a "0" in front: "0312345678" goes out as
		// "00312345678".
		assertEquals("00312345678", ShadowJNILibrary.getLatestCall().number);
		ShadowJNILibrary.answer();
		talk(call, 2);
		call.findViewById(R.id.buttonEnd).performClick();
		// After the end button, the charge panel must become visible and show 1 yen for the
		// two-second call.
		waitFor(() -> call.findViewById(R.id.callChageBase).getVisibility() == android.view.View.VISIBLE);
		assertEquals("1円", text(call, R.id.charge));
		List<CallHistoryItem> history = CallHistoryManager.getInstance(top).getAll();
		assertEquals("0312345678", history.get(0).getNumber());
		// Direction 1 marks this outgoing call, 0 the incoming one in the answered test below; the
		// stored length is at least the two seconds talked.
		assertEquals(1, history.get(0).getDirection());
		assertFalse(history.get(0).getIsAbsence());
		assertTrue(history.get(0).getLengthSecond() >= 2);
		// The finished call's id is saved under keyPrevCallId, the key the feedback mail test
		// reads.
		assertNotNull(prefs().getString("keyPrevCallId", null));
	}

	@Test
	public void dialErrors() throws Exception {
		signedUp();
		final TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		// Unlike readyToCall, the started services are not run yet, so the engine is still
		// uninitialised when the first number is dialled.
		waitFor(() -> prefs().getString("keyAuthcode", null) != null);
		// the engine not started yet
		dial(top, "0312345678");
		assertTrue(ShadowToast.showedToast("初期化中です。しばらくお待ちください"));
		HostDevice.runStartedServices();
		waitFor(() -> JNILibrary.getInstance().getRegister());
		top.findViewById(R.id.callBtn).performClick();
		assertTrue(ShadowToast.showedToast("番号を入力してください"));
		dial(top, "110");
		assertTrue(ShadowToast.showedToast("この番号へは発信できません"));
		// These clicks clear the refused "110" from the number field, so the next dial starts from
		// nothing.
		top.findViewById(R.id.deleteBtnLong).performClick();
		top.findViewById(R.id.deleteBtn).performClick();
		top.findViewById(R.id.deleteBtn).performClick();
		top.findViewById(R.id.deleteBtn).performClick();
		// number display off: 184 in front; the far end busy
		prefs().edit().putBoolean("keyNumberDisplay", false).commit();
		dial(top, "0312345678");
		callScreen("dialing");
		// With number display off, "184" goes after the leading "0": "0312345678" is sent as "0" +
		// "184" + "0312345678".
		assertEquals("01840312345678", ShadowJNILibrary.getLatestCall().number);
		// A 486 refusal from the far end must surface as a toast that carries the code in
		// brackets.
		ShadowJNILibrary.refuse(486);
		settle();
		assertTrue(ShadowToast.showedToast("相手が話し中です(486)"));
	}

	@Test
	public void dialFromOtherApps() throws Exception {
		signedUp();
		Robolectric.buildActivity(TopActivity.class).setup();
		waitFor(() -> prefs().getString("keyAuthcode", null) != null);
		// Drains the services that the top screen started, so the check below sees only what the
		// dialling screen starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		Intent tel = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:+81 3-1234-5678"));
		// In the tel URI from another app, spaces and dashes are dropped and "+" becomes "010", so
		// "+81 3-1234-5678" must reach the call screen as "tel:01081312345678".
		Robolectric.buildActivity(com.lorberex.serversman050.call.TransparentDialing.class, tel).setup();
		assertTrue(HostDevice.runStartedServices().contains(PhoneService.class.getName()));
		// The call screen is not queued at once, so the test polls until an activity appears.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DialingFragment.class.getName(), intent.getComponent().getClassName());
		assertEquals("tel:01081312345678", intent.getDataString());
		// refused: no number; a three-digit number; a cellular call on the line
		assertTrue(Robolectric.buildActivity(com.lorberex.serversman050.call.TransparentDialing.class,
				new Intent(Intent.ACTION_CALL)).setup().get().isFinishing());
		Robolectric.buildActivity(com.lorberex.serversman050.call.TransparentDialing.class,
				new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:110"))).setup();
		assertTrue(ShadowToast.showedToast("この番号へは発信できません"));
		TelephonyManager telman = (TelephonyManager)RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telman).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Robolectric.buildActivity(com.lorberex.serversman050.call.TransparentDialing.class, tel).setup();
		assertTrue(ShadowToast.showedToast("通話中のため発信できません"));
		// None of the three refusals may queue an activity; the call screen from the first launch
		// was already taken off the queue above.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void incomingCallAnsweredThenHungUp() throws Exception {
		TopActivity top = readyToCall();
		ShadowJNILibrary.ringIn("09055556666");
		settle();
		DialingFragment call = callScreen("arrive");
		settle();
		assertEquals("09055556666", text(call, R.id.number));
		// The answer button starts disabled and must be enabled once three seconds of looper time
		// have passed.
		assertFalse(call.findViewById(R.id.buttonAnswer).isEnabled());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(call.findViewById(R.id.buttonAnswer).isEnabled());
		call.findViewById(R.id.buttonAnswer).performClick();
		talk(call, 1);
		ShadowJNILibrary.hangUp();
		settle();
		List<CallHistoryItem> history = CallHistoryManager.getInstance(top).getAll();
		assertEquals("09055556666", history.get(0).getNumber());
		assertEquals(0, history.get(0).getDirection());
		assertFalse(history.get(0).getIsAbsence());
		assertTrue(history.get(0).getLengthSecond() >= 1);
	}

	@Test
	public void incomingCallDeclinedOrDuringCellularCallIsMissed() throws Exception {
		TopActivity top = readyToCall();
		ShadowJNILibrary.ringIn("09055556666");
		settle();
		DialingFragment call = callScreen("arrive");
		// The decline handler is called directly with a null view; the call must be stored as
		// missed and a missed-call notification must name the number.
		call.onDeclineButtonClick(null);
		settle();
		List<CallHistoryItem> history = CallHistoryManager.getInstance(top).getAll();
		assertEquals("09055556666", history.get(0).getNumber());
		assertTrue(history.get(0).getIsAbsence());
		NotificationManager nm = (NotificationManager)top.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean notice = false;
		// Any posted notification may carry the text, so each one is checked and the results ORed.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
			notice |= text != null && text.toString().equals("09055556666から不在着信");
		}
		assertTrue(notice);
		// a cellular call on the line: not shown, marked missed, ended
		TelephonyManager telman = (TelephonyManager)top.getSystemService(Context.TELEPHONY_SERVICE);
		// The cellular line is set to ringing before the SIP ring-in, so the app sees a cellular
		// call already on the line.
		shadowOf(telman).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ShadowJNILibrary.ringIn("09077778888");
		settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(phone.fb.history.HistoryMaker.getInstance(top).getItem("09077778888").getIsAbsence());
		assertNull(ShadowJNILibrary.getLatestCall());
	}

	@Test
	public void inCallControls() throws Exception {
		TopActivity top = readyToCall();
		dial(top, "0312345678");
		DialingFragment call = callScreen("dialing");
		// A back key while dialling must be refused with a toast instead of leaving the call
		// screen.
		call.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowToast.showedToast("発信中は戻れません。終了ボタンを押してください"));
		ShadowJNILibrary.answer();
		settle();
		// Each click toggles mute, read back from the shadow after each press.
		call.onMuteButtonClick(null);
		assertTrue(ShadowJNILibrary.isMuted());
		call.onMuteButtonClick(null);
		assertFalse(ShadowJNILibrary.isMuted());
		AudioManager am = (AudioManager)call.getSystemService(Context.AUDIO_SERVICE);
		// button3 toggles the speakerphone, read back from the AudioManager.
		call.findViewById(R.id.button3).performClick();
		assertTrue(am.isSpeakerphoneOn());
		call.findViewById(R.id.button3).performClick();
		assertFalse(am.isSpeakerphoneOn());
		call.onKeypadButtonClick(null);
		settle();
		android.app.Dialog keypad = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		keypad.findViewById(R.id.button1).performClick();
		keypad.findViewById(R.id.buttonSharp).performClick();
		assertEquals("1#", ((TextView)keypad.findViewById(R.id.number)).getText().toString());
		// Keypad tones reach the engine as codes: digits as themselves and "#" as 11, so "1#"
		// sends 1 then 11; "*" is 10 in the next test.
		assertEquals(java.util.Arrays.asList(1, 11), ShadowJNILibrary.getDtmf());
		ShadowJNILibrary.qualityAlert();
		settle();
		assertTrue(ShadowToast.showedToast("通信状態に問題があります"));
		call.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowToast.showedToast("通話中は戻れません。終了ボタンを押してください"));
		// left for home, then opened as a new screen from the call notification
		call.onUserLeaveHint();
		// Leaving for home must raise the call notification; building the call screen again from
		// the same intent must clear it.
		assertTrue(phone.fb.NotifyControler.getInstance(call).isNotify());
		Robolectric.buildActivity(DialingFragment.class, call.getIntent()).setup();
		assertFalse(phone.fb.NotifyControler.getInstance(call).isNotify());
	}

	@Test
	public void windowChooserKeypadActivityAndDummyActivity() throws Exception {
		TopActivity top = readyToCall();
		// With no call in progress the chooser opens the top screen; once a call is placed it
		// opens the call screen.
		Robolectric.buildActivity(com.lorberex.serversman050.call.WindowChooser.class).setup();
		assertEquals(TopActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		dial(top, "0312345678");
		callScreen("dialing");
		Robolectric.buildActivity(com.lorberex.serversman050.call.WindowChooser.class).setup();
		assertEquals(DialingFragment.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		Activity keypad = Robolectric.buildActivity(phone.fb.dial.KeypadActivity.class).setup().get();
		// The standalone keypad hides its add button and sends "5*" as tones 5 and 10.
		assertEquals(android.view.View.GONE, keypad.findViewById(R.id.buttonAdd).getVisibility());
		keypad.findViewById(R.id.button5).performClick();
		keypad.findViewById(R.id.buttonAsterisk).performClick();
		assertEquals("5*", text(keypad, R.id.number));
		assertEquals(java.util.Arrays.asList(5, 10), ShadowJNILibrary.getDtmf());
		// a pending missed arrival is stored and noticed
		phone.fb.history.HistoryMaker maker = phone.fb.history.HistoryMaker.getInstance(top);
		// The arrival item is made first, so the dummy activity finds it by number and must store
		// it as missed and post a notification.
		maker.createItem("09011110000", phone.fb.Mode.ARRIVAL);
		Intent intent = new Intent(top, phone.fb.dial.DummyActivity.class).putExtra("NUMBER", "09011110000")
				.putExtra("TIMESTAMP", String.valueOf(System.currentTimeMillis())).putExtra("SOURCE", "SIP");
		Robolectric.buildActivity(phone.fb.dial.DummyActivity.class, intent).setup();
		CallHistoryItem item = CallHistoryManager.getInstance(top).getAll().get(0);
		assertEquals("09011110000", item.getNumber());
		assertTrue(item.getIsAbsence());
		NotificationManager nm = (NotificationManager)top.getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
		// a call to the support centre with no history item left
		Robolectric.buildActivity(phone.fb.dial.DummyActivity.class, new Intent(top, phone.fb.dial.DummyActivity.class)
				.putExtra("NUMBER", "005000000001").putExtra("SOURCE", "SIP")).setup();
		// relaunched from recent apps: the history screen opens, nothing is noticed again
		Activity again = Robolectric.buildActivity(phone.fb.dial.DummyActivity.class, new Intent(top,
				phone.fb.dial.DummyActivity.class).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup().get();
		// No assertion covers the support-centre launch, so it passes as long as it does not
		// throw; a launch flagged as coming from recent apps must start the top screen.
		assertEquals(TopActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
