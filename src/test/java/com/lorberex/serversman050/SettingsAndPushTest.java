/*
 * Covers the settings screen with its restart dialog, the ringtone and about screens, GCM pushes,
 * the generic notify connection, the broadcast receivers and the instruction screen. Settings
 * tests reach preferences by key through clickPreference, so they do not depend on list positions.
 * push builds a GCM message intent and runs it as a started service. Robolectric's queues of
 * started activities and services are drained or peeked so that each assertion sees only what the
 * step under test started.
 */
package com.lorberex.serversman050;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.lorberex.serversman050.call.TransparentArrive;

import host.ContactsStandIn;
import host.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import phone.fb.PhoneService;

/** Jobs 11 (settings), 14 (push), 15 (generic notify), 16 (receivers) and the instruction screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPushTest extends AppTest {

	/**
	 * The application whose started services, started activities, notifications and alarms the
	 * tests inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Signs up before building the activity and then waits only for an auth code, not for a toast.
	 */
	private TopActivity launch() throws Exception {
		signedUp();
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		waitFor(() -> prefs().getString("keyAuthcode", null) != null);
		return top;
	}

	/**
	 * Scans the list from the fragment's first child for a Preference with the key, clicks it and
	 * settles. If no item matches, the test fails with the key named.
	 */
	private static void clickPreference(TopActivity top, String key) throws Exception {
		ListView list = (ListView)((ViewGroup)content(top).getView()).getChildAt(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference)item).getKey())) {
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		fail("no preference " + key);
	}

	/**
	 * Expects the latest dialog to be the restart notice, confirms it, and requires the activity
	 * to finish.
	 */
	private static void assertRebootDialogFinishes(TopActivity top) throws Exception {
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("設定が保存されました\n再起動が必要です。", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(top.isFinishing());
	}

	/**
	 * Launches with an account and opens menu row 1, the settings screen.
	 */
	private TopActivity openSettings() throws Exception {
		TopActivity top = launch();
		top.toggle();
		((ListView)top.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		settle();
		return top;
	}

	@Test
	public void settingsShowTheNumberAndAskForARestart() throws Exception {
		TopActivity top = openSettings();
		SettingsFragment settings = (SettingsFragment)content(top);
		// The keyNumber summary must show the number the account was set up with.
		assertEquals(NUMBER, settings.getPreferenceScreen().findPreference("keyNumber").getSummary().toString());
		clickPreference(top, "keyBatteryMode");
		// One click on keyBatteryMode stores false, and the change must be followed by the restart
		// dialog.
		assertFalse(prefs().getBoolean("keyBatteryMode", true));
		assertRebootDialogFinishes(top);
	}

	@Test
	public void echoCancellerChoiceAsksForARestart() throws Exception {
		TopActivity top = openSettings();
		clickPreference(top, "keyWebrtc");
		// Picking the third entry of the list dialog stores the string "2" under keyWebrtc.
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(2);
		settle();
		assertEquals("2", prefs().getString("keyWebrtc", null));
		assertRebootDialogFinishes(top);
	}

	@Test
	public void ringtonePickerResultIsSavedAndCancelKeepsIt() throws Exception {
		TopActivity top = openSettings();
		// A ringtone value must already be stored, so that cancel can be checked against it.
		String before = prefs().getString("keyRingTone", null);
		assertNotNull(before);
		clickPreference(top, "keyRingTone");
		Intent open = shadowOf(top).getNextStartedActivity();
		assertEquals(RingtoneBase.class.getName(), open.getComponent().getClassName());
		Activity ringtone = Robolectric.buildActivity(RingtoneBase.class, open).setup().get();
		Intent picker = shadowOf(ringtone).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// A cancelled pick leaves keyRingTone unchanged but still finishes RingtoneBase.
		shadowOf(ringtone).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(before, prefs().getString("keyRingTone", null));
		assertTrue(ringtone.isFinishing());
		// A fresh RingtoneBase is built from the same intent, because the first one has finished.
		ringtone = Robolectric.buildActivity(RingtoneBase.class, open).setup().get();
		picker = shadowOf(ringtone).getNextStartedActivityForResult().intent;
		Uri chosen = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(ringtone).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
		assertEquals(chosen.toString(), prefs().getString("keyRingTone", null));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		TopActivity top = openSettings();
		clickPreference(top, "keyAbout");
		Intent open = shadowOf(top).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AboutScreen.class, open).setup().get();
		TextView text = (TextView)((ViewGroup)about.findViewById(android.R.id.content)).getChildAt(0);
		// The about screen's first content child shows the app name and version on two lines.
		assertEquals("050 IPフォン\nversion 1.0", text.getText().toString());
	}

	/**
	 * Extras are read as key and value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException at extras[i + 1]. The message is started as a service, and
	 * then runStartedServices is called.
	 */
	private void push(String type, String... extras) throws Exception {
		Intent message = new Intent(GCMBaseIntentService.ACTION_MESSAGE).setClass(app, GCMIntentService.class)
				.putExtra("type", type);
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.startService(message);
		HostDevice.runStartedServices();
	}

	@Test
	public void gcmCallingWakesThePhoneServiceUnlessItRuns() throws Exception {
		// With no phone service running, the calling push opens TransparentArrive. It finishes at
		// once and starts PhoneService with PHONE_BOOTSEQ set to PHONEBOOK.
		push("calling", "datetime", "20261213120000");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent arrive = shadowOf(app).getNextStartedActivity();
		assertEquals(TransparentArrive.class.getName(), arrive.getComponent().getClassName());
		assertTrue(arrive.getBooleanExtra("ISCALLING", false));
		Activity transparent = Robolectric.buildActivity(TransparentArrive.class, arrive).setup().get();
		assertTrue(transparent.isFinishing());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PhoneService.class.getName(), service.getComponent().getClassName());
		assertEquals("PHONEBOOK", service.getStringExtra("PHONE_BOOTSEQ"));
		// with the phone service running, nothing opens
		launch();
		// Runs the services started by launch so that PhoneService is up. After the same push, a
		// 300 ms sleep and settle give any activity time to start, and none may.
		HostDevice.runStartedServices();
		push("calling", "datetime", "20261213120000");
		Thread.sleep(300);
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void gcmAbsenceNoticesTheCallerAndRestartsTheNotifyService() throws Exception {
		// One caller is in the contacts and the other is anonymous, so the two notification texts
		// must use the contact's name and the anonymous label.
		ContactsStandIn.add("山田太郎", "ヤマダ", "タロウ", false, null, Phone.TYPE_MOBILE, "0312345678");
		prefs().edit().putBoolean("keyBatteryMode", false).commit();
		push("absence", "phonenumber", "0312345678", "timestamp", "1765600000");
		push("absence", "phonenumber", "anonymous", "timestamp", "1765600100");
		// Waits for the absence flag and for both notifications before reading them.
		waitFor(() -> prefs().getBoolean("AbsenceNotifyFlag", false)
				&& shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 2);
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		java.util.Set<String> texts = new java.util.HashSet<String>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		assertTrue(texts.contains("山田太郎から不在着信"));
		assertTrue(texts.contains("非通知から不在着信"));
		// The notify service is stopped, and an alarm to restart it with action_start_keepalive is
		// scheduled.
		assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm must fire about 5000 ms from now. The 2000 ms tolerance accepts trigger times
		// between 3000 and 7000 ms ahead.
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 5000) < 2000);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotifyService.class.getName(), restart.getComponent().getClassName());
		assertEquals("action_start_keepalive", restart.getAction());
	}

	@Test
	public void genericNotifyOpensTheCallOnCalling() throws Exception {
		prefs().edit().putBoolean("keyBatteryMode", false).commit();
		launch();
		// With battery mode off, NotifyService must be among the services that runStartedServices
		// reports.
		assertTrue(HostDevice.runStartedServices().contains(NotifyService.class.getName()));
		final String uniqueId = SPhoneApiInterface.createUniqueId(MAC);
		waitFor(() -> server.isNotifyConnected(uniqueId));
		// Empties the started-activity queue, so the peek below sees only what the calling message
		// opens.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// The server must accept the calling message for this unique id.
		assertTrue(server.sendCalling(uniqueId));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent arrive = shadowOf(app).getNextStartedActivity();
		assertEquals(TransparentArrive.class.getName(), arrive.getComponent().getClassName());
		assertTrue(arrive.getBooleanExtra("ISCALLING", false));
	}

	@Test
	public void receiversStartServicesForceReentryAndKeepBluetoothState() throws Exception {
		// Auto start is on and battery mode off, so the boot broadcast must start PhoneService
		// with BOOT and then NotifyService, in that order.
		prefs().edit().putBoolean("keyAutoStart", true).putString("keyELServerIP", "127.0.0.1")
				.putBoolean("keyBatteryMode", false).putString("macaddress", "02:00:00:00:00:00")
				.putString("keyAccount", "el" + NUMBER).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		Intent phone = shadowOf(app).getNextStartedService();
		assertEquals(PhoneService.class.getName(), phone.getComponent().getClassName());
		assertEquals("BOOT", phone.getStringExtra("PHONE_BOOTSEQ"));
		assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric matches this receiver's manifest filter only without the package data
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		settle();
		// The package-replaced broadcast must remove keyAccount.
		assertNull(prefs().getString("keyAccount", null));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		settle();
		// The Bluetooth receiver keeps BTSTATE in its own preferences file: true after connect,
		// false after disconnect.
		assertTrue(app.getSharedPreferences("bluetoothstateholder", Context.MODE_PRIVATE).getBoolean("BTSTATE", false));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		settle();
		assertFalse(app.getSharedPreferences("bluetoothstateholder", Context.MODE_PRIVATE).getBoolean("BTSTATE", true));
	}

	@Test
	public void instructionIsRecordedAndClosesOnTouch() throws Exception {
		// Building the activity alone must record upd_inst_display in the update preferences.
		Activity instruction = Robolectric.buildActivity(InstructionActivity.class).setup().get();
		assertTrue(app.getSharedPreferences("com.lorberex.serversman050.update", Context.MODE_PRIVATE)
				.getBoolean("upd_inst_display", false));
		// A single ACTION_DOWN at (1, 1), with zero down and event times, is enough to finish the
		// screen.
		instruction.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(instruction.isFinishing());
	}
}
