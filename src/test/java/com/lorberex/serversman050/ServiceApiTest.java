/*
 * Drives sign-up, launch, the account and charges screens, history resync and push registration
 * against the server object. It checks the preferences, toasts, dialogs, started services and call
 * history that result. Work that completes off the main thread is awaited through waitFor
 * conditions, and provision, addRecord and setUp shape what the server answers before each launch.
 * startedServices and registerGcm consume Robolectric's started-service queue, so the order of
 * calls decides which starts a later check can still see. Menu rows are opened by position through
 * open.
 */
package com.lorberex.serversman050;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.fb.PhoneService;
import phone.fb.history.CallHistoryItem;
import phone.fb.history.CallHistoryManager;

/** Jobs 2, 3, 12, 13 against the web API stand-in: sign-up, start-up network, account, charges. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiTest extends AppTest {

	/**
	 * Drains the application's queue of started services and returns their class names. Each call
	 * empties the queue, so a later call sees only the services started after it.
	 */
	private static List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	/**
	 * Reports whether any broadcast sent so far had the given action. Unlike startedServices it
	 * consumes nothing, so repeated checks see the same broadcasts.
	 */
	private static boolean broadcast(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null while no toast has been shown yet, so waitFor conditions can test for any toast
	 * at all.
	 */
	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Waits until the sign-up button is enabled or a toast such as the SIM refusal has shown, then
	 * fills in the fields and clicks. The caller must wait for the outcome itself, because the
	 * answer arrives later.
	 */
	private TopActivity signUpWith(String password) throws Exception {
		final TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		waitFor(() -> top.findViewById(R.id.accountNewBtn).isEnabled() || toast() != null);
		((EditText)top.findViewById(R.id.username_save)).setText(ACCOUNT);
		((EditText)top.findViewById(R.id.password_save)).setText(password);
		top.findViewById(R.id.accountNewBtn).performClick();
		return top;
	}

	@Test
	public void signUpSavesAccountStartsNetworkAndSyncsRecords() throws Exception {
		// provision makes the device's SIM known to the server. signUpErrors shows that without it
		// the sign-up fields stay disabled.
		provision();
		long now = System.currentTimeMillis();
		// The outgoing call runs from 600000 to 535000 ms before now, which is 65000 ms, the 65
		// seconds asserted below. The incoming record has equal start and end and the false flag,
		// so it becomes a missed call.
		server.addRecord(NUMBER, "0312345678", now - 600000, now - 535000, true, "c1");
		server.addRecord("09055556666", NUMBER, now - 300000, now - 300000, false, "c2");
		final TopActivity top = signUpWith(PASSWORD);
		final List<String> services = new ArrayList<String>();
		// Each poll drains the started-service queue into services, so names accumulate across
		// polls. addAll returns false when nothing new was drained, so the condition passes only
		// on a poll that found new starts, with PhoneService among them, and with syncExec already
		// false.
		waitFor(() -> services.addAll(startedServices()) && services.contains(PhoneService.class.getName())
				&& !prefs().getBoolean("syncExec", true));
		assertEquals(ACCOUNT, prefs().getString("keyCCAccount", null));
		assertEquals(PASSWORD, prefs().getString("keyCCPassword", null));
		assertNotNull(prefs().getString("macaddress", null));
		assertTrue(content(top) instanceof HistoryFragment);
		assertTrue(top.getSupportActionBar().isShowing());
		assertEquals(NUMBER, prefs().getString("keyUserName", null));
		assertEquals(NUMBER, prefs().getString("keySipUsername", null));
		assertEquals("sip.example", prefs().getString("keySipDomain", null));
		assertEquals("sip-secret", prefs().getString("keySipPassword", null));
		assertEquals(SIM, prefs().getString("keySIMNumber", null));
		// all records synced: outgoing where the caller is the user, with its length
		List<CallHistoryItem> history = CallHistoryManager.getInstance(top).getAll();
		assertEquals(2, history.size());
		// History is newest first: the missed call from 300 seconds ago comes before the outgoing
		// call that started 600 seconds ago.
		CallHistoryItem missed = history.get(0), out = history.get(1);
		assertEquals("09055556666", missed.getNumber());
		assertEquals(0, missed.getDirection());
		assertTrue(missed.getIsAbsence());
		assertEquals("0312345678", out.getNumber());
		assertEquals(1, out.getDirection());
		assertFalse(out.getIsAbsence());
		assertEquals(65, out.getLengthSecond());
	}

	@Test
	public void signUpErrors() throws Exception {
		// a SIM the service does not know: fields stay disabled
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		// provision has not run yet, so the SIM check is refused, and a toast is the only signal
		// there is to wait for.
		waitFor(() -> toast() != null);
		assertEquals("ServersMan SIMをお使いの場合にのみ\nご利用になれます。", toast());
		assertFalse(top.findViewById(R.id.accountNewBtn).isEnabled());
		assertFalse(top.findViewById(R.id.username_save).isEnabled());
		// a wrong password is refused by entry
		provision();
		ShadowToast.reset();
		top = signUpWith("wrong");
		waitFor(() -> ShadowToast.showedToast("登録できませんでした、アカウントかパスワードが不正です"));
		// keyCCAccount staying null shows that a refused sign-up writes no credentials.
		assertNull(prefs().getString("keyCCAccount", null));
		assertTrue(content(top) instanceof SignupFragment);
		// the screen left while the SIM check waits on the server: the SIM is saved, nothing shown
		prefs().edit().remove("keySIMNumber").commit();
		ShadowToast.reset();
		// The lock on server is held while the activity is built and torn down, so the SIM check
		// cannot be answered before destroy has run.
		synchronized (server) {
			Robolectric.buildActivity(TopActivity.class).setup().pause().stop().destroy();
		}
		waitFor(() -> SIM.equals(prefs().getString("keySIMNumber", null)));
		// settle runs after the SIM number is saved, so any toast the late answer would post has
		// had its chance to appear before the null check.
		settle();
		assertNull(toast());
	}

	/**
	 * Returns once either an auth code is saved or a toast appears. It does not say which one
	 * happened, so each test checks the outcome itself.
	 */
	private TopActivity launch() throws Exception {
		final TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		waitFor(() -> prefs().getString("keyAuthcode", null) != null || toast() != null);
		return top;
	}

	@Test
	public void launchWithAccountFetchesSettingsFreeNumbersAndMissedCalls() throws Exception {
		signedUp();
		long now = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// LastInsertTime is set to one hour ago in yyyyMMddHHmmss. The record from two hours ago
		// is before it, and the answered record is not missed, so only the unanswered 09033334444
		// call from a minute ago reaches history.
		prefs().edit().putBoolean("AbsenceNotifyFlag", true)
				.putString("LastInsertTime", sdf.format(new Date(now - 3600000))).commit();
		server.addRecord("09077778888", NUMBER, now - 7200000, now - 7200000, false, "old");
		server.addRecord("09033334444", NUMBER, now - 60000, now - 60000, false, "new");
		server.addRecord("09033334444", NUMBER, now - 30000, now - 20000, true, "answered");
		TopActivity top = launch();
		// Waits both for the AbsenceNotifyFlag set above to be cleared and for the free-number
		// broadcast.
		waitFor(() -> !prefs().getBoolean("AbsenceNotifyFlag", true) && broadcast("com.lorberex.FREE_NUMBER"));
		assertTrue(prefs().getString("FreeNumberList", "").contains("05000000"));
		assertTrue(startedServices().contains(PhoneService.class.getName()));
		List<CallHistoryItem> history = CallHistoryManager.getInstance(top).getAll();
		assertEquals(1, history.size());
		assertEquals("09033334444", history.get(0).getNumber());
		assertEquals(0, history.get(0).getDirection());
		assertTrue(history.get(0).getIsAbsence());
	}

	@Test
	public void launchWithSavedSimNumberSkipsTheCheck() throws Exception {
		signedUp();
		// The device reports another SIM, but the same number is already saved, so launch must get
		// an auth code without the SIM check refusing it.
		host.HostDevice.prepare("08099998888");
		prefs().edit().putString("keySIMNumber", "08099998888").commit();
		TopActivity top = launch();
		assertNotNull(prefs().getString("keyAuthcode", null));
		assertFalse(top.isFinishing());
	}

	@Test
	public void launchErrors() throws Exception {
		// a SIM the service refuses: toast, then the app closes
		signedUp();
		// No SIM number is saved here and the device's SIM is unknown to the server, so the check
		// runs and is refused.
		host.HostDevice.prepare("08099998888");
		TopActivity top = launch();
		assertEquals("ServersMan SIMをお使いの場合にのみ\nご利用になれます。", toast());
		// Advances the main looper by three seconds so that the close, which follows the toast
		// later, has run.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(top.isFinishing());
		// the service down: the network-error toast
		host.HostDevice.prepare(SIM);
		prefs().edit().putString("keySIMNumber", SIM).commit();
		server.setUp(false);
		ShadowToast.reset();
		top = Robolectric.buildActivity(TopActivity.class).setup().get();
		waitFor(() -> toast() != null);
		assertEquals("ネットワークエラーにより起動できません", toast());
		assertNull(prefs().getString("keyAuthcode", null));
	}

	/**
	 * Opens the sliding menu and clicks a row by position: 0 is history, 1 settings, 2 account and
	 * 3 charges.
	 */
	private static void open(TopActivity top, int row) throws Exception {
		top.toggle();
		ListView list = (ListView)top.findViewById(android.R.id.list);
		list.performItemClick(null, row, row);
		settle();
	}

	private static String text(TopActivity top, int id) {
		return ((TextView)top.findViewById(id)).getText().toString();
	}

	@Test
	public void accountScreenChangesCredentials() throws Exception {
		signedUp();
		// Gives the server a second account for the same SIM, so that changing the credentials to
		// user2 and pass2 can succeed.
		server.provision(SIM, "user2", "pass2", "05099990000", "05099990000@sip.example", "sip2");
		final TopActivity top = launch();
		open(top, 2);
		((EditText)top.findViewById(R.id.username_save)).setText("user2");
		((EditText)top.findViewById(R.id.password_save)).setText("bad");
		top.findViewById(R.id.accountchange).performClick();
		waitFor(() -> ShadowToast.showedToast("登録できませんでした、アカウントかパスワードが不正です"));
		assertEquals(ACCOUNT, prefs().getString("keyCCAccount", null));
		// Discards the services started so far, so the loop below sees only those started by the
		// successful change.
		startedServices();
		((EditText)top.findViewById(R.id.password_save)).setText("pass2");
		top.findViewById(R.id.accountchange).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("user2", prefs().getString("keyCCAccount", null));
		assertEquals("pass2", prefs().getString("keyCCPassword", null));
		boolean unregistered = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// One drained start with the unregistered extra is enough, and the loop also leaves
			// the queue empty.
			unregistered |= intent.hasExtra("unregistered");
		}
		assertTrue(unregistered);
		assertEquals("設定が保存されました\n再起動が必要です。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(top.isFinishing());
	}

	@Test
	public void chargesScreenShowsMonthlyTotalsThenTheCache() throws Exception {
		signedUp();
		Calendar cal = Calendar.getInstance();
		// For the current month, a lasts 65 s and b 30 s: 2 calls and 95 s, shown as 0:01:35.
		// Record c, one month back, is the single call in the second row and lasts 120 s. The
		// third row has no records.
		long now = cal.getTimeInMillis();
		server.addRecord(NUMBER, "0312345678", now - 65000, now, true, "a");
		server.addRecord("09055556666", NUMBER, now - 30000, now, true, "b");
		cal.add(Calendar.MONTH, -1);
		server.addRecord(NUMBER, "0312345678", cal.getTimeInMillis(), cal.getTimeInMillis() + 120000, true, "c");
		final TopActivity top = launch();
		open(top, 3);
		waitFor(() -> text(top, R.id.count1).length() > 0);
		assertEquals("2回", text(top, R.id.count1));
		assertEquals("0:01:35", text(top, R.id.totaltime1));
		assertEquals("29円", text(top, R.id.charge1));
		assertEquals("1回", text(top, R.id.count2));
		assertEquals("36円", text(top, R.id.charge2));
		assertEquals("0回", text(top, R.id.count3));
		// shown again from the cache, without a request
		server.setUp(false);
		open(top, 0);
		open(top, 3);
		assertEquals("2回", text(top, R.id.count1));
		assertEquals("29円", text(top, R.id.charge1));
		assertFalse(ShadowToast.showedToast("料金を取得できませんでした"));
		// a cache saved in an earlier month is fetched again
		server.setUp(true);
		server.addRecord(NUMBER, "0312345678", now - 10000, now, true, "d");
		// Setting chargeMonth to last month makes the cache out of date. The charges are fetched
		// again, and d counts as the third call this month.
		prefs().edit().putString("chargeMonth", new SimpleDateFormat("yyyyMM").format(cal.getTime())).commit();
		open(top, 0);
		open(top, 3);
		waitFor(() -> text(top, R.id.count1).equals("3回"));
		// the app closed before the figures arrive
		prefs().edit().putBoolean("isShowCharge", false).commit();
		// The server lock is held while a second activity opens charges and is destroyed, so its
		// request is still pending at destroy. The test then waits for the latest dialog to be
		// gone.
		synchronized (server) {
			ActivityController<TopActivity> closed = Robolectric.buildActivity(TopActivity.class).setup();
			open(closed.get(), 3);
			closed.pause().stop().destroy();
		}
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// a refused request
		prefs().edit().putBoolean("isShowCharge", false).putString("keyAuthcode", "stale").commit();
		open(top, 0);
		open(top, 3);
		waitFor(() -> ShadowToast.showedToast("料金を取得できませんでした"));
	}

	@Test
	public void resyncRebuildsTheHistoryFromAllRecords() throws Exception {
		signedUp();
		final TopActivity top = launch();
		CallHistoryManager history = CallHistoryManager.getInstance(top);
		// This entry has no matching server record, so rebuilding from all records must drop it
		// and leave exactly two.
		history.insertHistory(1, "0311112222", new Date(), 10, false, false);
		long now = System.currentTimeMillis();
		server.addRecord(NUMBER, "0312345678", now - 65000, now, true, "a");
		server.addRecord("09055556666", NUMBER, now - 30000, now - 30000, false, "b");
		open(top, 1);
		// The settings list is taken as the first child of the fragment's view. The loop clicks
		// the resync preference wherever it sits in the list.
		ListView list = (ListView)((android.view.ViewGroup)content(top).getView()).getChildAt(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && "keyResyncRecords".equals(((Preference)item).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		waitFor(() -> history.getAll().size() == 2);
		// Newest first: b started 30 s ago, a started 65 s ago.
		assertEquals("09055556666", history.getAll().get(0).getNumber());
		assertEquals("0312345678", history.getAll().get(1).getNumber());
	}

	/**
	 * Drains the started services and runs each GCMIntentService start through create and
	 * startCommand, so the registration queued by launch actually runs. Other started services are
	 * dropped from the queue.
	 */
	private void registerGcm() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	@Test
	public void notifyRegistrationPostsTheGcmId() throws Exception {
		signedUp();
		launch();
		registerGcm();
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
		Map<String, String> registration = server.getRegistrations().get(0);
		assertEquals(ACCOUNT, registration.get("user"));
		assertEquals("gcm", registration.get("type"));
		assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), registration.get("token"));
		// uniq must equal the id that createUniqueId derives from MAC.
		assertEquals(SPhoneApiInterface.createUniqueId(MAC), registration.get("uniq"));
		// After a successful registration, use_generic_notify is stored as false.
		assertFalse(prefs().getBoolean("use_generic_notify", true));
	}

	@Test
	public void refusedNotifyRegistrationUnregistersFromGcm() throws Exception {
		signedUp();
		prefs().edit().putBoolean("keyBatteryMode", false).commit();
		launch();
		// The server goes down after launch but before GCM registration runs, so the notify
		// registration is refused.
		server.setUp(false);
		registerGcm();
		// peek leaves the intent in the queue, so it can be taken and checked on the next line.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(intent.hasExtra("unregistered"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
	}
}
