/*
 * Checks what TopActivity shows at start-up, with and without a saved account, and how its sliding
 * menu opens, closes and switches the content fragment. Each test builds the activity through
 * setup, runs settle before asserting, and reads the shown screen through content. signedUp must
 * run before setup for the account to count.
 */
package com.lorberex.serversman050;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1 (launch) and the sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

	/**
	 * signedUp runs before the activity is built because the screen is chosen during setup:
	 * without it, as in the fresh-install test, SignupFragment is shown instead of history.
	 */
	private TopActivity launchWithAccount() throws Exception {
		signedUp();
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		settle();
		return top;
	}

	@Test
	public void freshInstallShowsSignupWithMenuLocked() throws Exception {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		settle();
		assertTrue(content(top) instanceof SignupFragment);
		assertFalse(top.findViewById(R.id.accountNewBtn).isEnabled());
		assertFalse(top.getSupportActionBar().isShowing());
		// The menu key is sent while no account exists, and the menu must stay closed, so the
		// sign-up screen cannot be left through the menu.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(top.getSlidingMenu().isMenuShowing());
		// A fresh install already has syncExec stored as true, before any sign-up has happened.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(top).getBoolean("syncExec", false));
	}

	@Test
	public void savedAccountShowsHistoryAndMenu() throws Exception {
		TopActivity top = launchWithAccount();
		assertTrue(content(top) instanceof HistoryFragment);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(top.getSlidingMenu().isMenuShowing());
		ListView list = (ListView)top.findViewById(android.R.id.list);
		// These labels must match in this order, since the row positions used by
		// slidingMenuSwitchesScreens (1, 2, 3, 0) rely on rows 0 to 3 being history, settings,
		// account and charges.
		String[] labels = {"電話", "設定", "アカウント", "通話料金"};
		assertEquals(labels.length, list.getAdapter().getCount());
		for (int i = 0; i < labels.length; i++) {
			TextView row = (TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.row_title);
			assertEquals(labels[i], row.getText().toString());
		}
		// back closes the open menu, then the app on the first screen
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back only closes the menu and leaves the activity running; only the second one
		// finishes it.
		assertFalse(top.getSlidingMenu().isMenuShowing());
		assertFalse(top.isFinishing());
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(top.isFinishing());
	}

	@Test
	public void slidingMenuSwitchesScreens() throws Exception {
		signedUp();
		ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
		settle();
		TopActivity top = controller.get();
		Class<?>[] screens = {SettingsFragment.class, AccountFragment.class, ChargeListFragment.class, HistoryFragment.class};
		// Rows are paired by index with screens: rows[0] = 1 must give SettingsFragment, and the
		// last pair returns to HistoryFragment. Each click must also leave the menu closed.
		int[] rows = {1, 2, 3, 0};
		for (int i = 0; i < rows.length; i++) {
			top.toggle();
			ListView list = (ListView)top.findViewById(android.R.id.list);
			list.performItemClick(null, rows[i], rows[i]);
			settle();
			assertEquals(screens[i], content(top).getClass());
			assertFalse(top.getSlidingMenu().isMenuShowing());
		}
		// the settings screen is made again when the activity is, as on rotation
		top.toggle();
		((ListView)top.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		settle();
		// Settings is the shown screen when recreate runs, so the new activity must rebuild a
		// non-null content fragment from that state.
		controller.recreate();
		settle();
		assertNotNull(content(controller.get()));
	}
}
