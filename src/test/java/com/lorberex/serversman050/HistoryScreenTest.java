/*
 * Checks the top screen's four tabs (history, favourites, frequent numbers and contact search),
 * the dial pad, the address book, free numbers, codec codes and the feedback mail. Contacts are
 * seeded with ContactsStandIn.add and history rows are written with CallHistoryManager. Tabs are
 * chosen by navigation index with show, rows are counted from the list adapter, and dialogs and
 * toasts are read from Robolectric's shadows.
 */
package com.lorberex.serversman050;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import host.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.fb.history.CallHistoryManager;

/** Job 9 (the history screen) and 10 (feedback), with the contacts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest extends AppTest {

	private TopActivity top;

	/**
	 * Waits for the auth code, as CallsTest does, so the sign-in started at launch has completed
	 * before any tab is used.
	 */
	private TopActivity launch() throws Exception {
		signedUp();
		top = Robolectric.buildActivity(TopActivity.class).setup().get();
		waitFor(() -> prefs().getString("keyAuthcode", null) != null);
		return top;
	}

	private ListView list() {
		return (ListView)top.findViewById(R.id.listView1);
	}

	private int rows() {
		ListAdapter adapter = list().getAdapter();
		// A list with no adapter yet counts as zero rows, so waits such as rows() == 1 can poll
		// before the list is filled.
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Index 0 is the history, 1 favourites, 2 frequent numbers and 3 search, as the tests below
	 * use them.
	 */
	private void show(int navigation) throws Exception {
		top.getSupportActionBar().setSelectedNavigationItem(navigation);
		settle();
	}

	/** Presses the dial pad's keys one after another, as a user does. */
	private void press(String keys) throws Exception {
		// The key id is numBtn plus the character's position in this order plus one: "1" is
		// numBtn1, "*" numBtn10, "0" numBtn11 and "#" numBtn12.
		String order = "123456789*0#";
		for (char c : keys.toCharArray()) {
			int id = top.getResources().getIdentifier("numBtn" + (order.indexOf(c) + 1), "id", top.getPackageName());
			top.findViewById(id).performClick();
			settle();
		}
	}

	private String text(int id) {
		return ((TextView)top.findViewById(id)).getText().toString();
	}

	private static int resourceOf(ImageView view) {
		// Returns the resource id the drawable was made from, so icons can be compared with
		// R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Long-presses a row and picks an item of the dialog that opens. */
	private void longPress(int position, int item) throws Exception {
		// The listener is called directly, with no view and the position passed as the row id as
		// well.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(item);
		settle();
	}

	@Test
	public void historyShowsCallsWithNamesAndDeletes() throws Exception {
		ContactsStandIn.add("山田太郎", "ヤマダ", "タロウ", false, null, Phone.TYPE_MOBILE, "03-1234-5678");
		CallHistoryManager history = CallHistoryManager.getInstance(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// The arguments are direction, number, date, length in seconds, a missed flag and one more
		// flag; 65 seconds must show as "00:01:05".
		history.insertHistory(1, "0312345678", new Date(now - 3600000), 65, false, false);
		history.insertHistory(0, "0312345678", new Date(now - 1800000), 0, true, false);
		history.insertHistory(0, "09055556666", new Date(now - 60000), 5, false, false);
		launch();
		show(0);
		// Rows come newest first: the call one minute ago, then the missed call from half an hour
		// ago, then the outgoing call from an hour ago.
		assertEquals(3, rows());
		assertEquals("09055556666", ((phone.fb.history.CallHistoryItem)list().getAdapter().getItem(0)).getNumber());
		final View row = list().getAdapter().getView(2, null, list());
		// The contact's number is stored as "03-1234-5678" yet must name the row for "0312345678",
		// so matching ignores dashes; the name is filled in later, hence the wait.
		waitFor(() -> ((TextView)row.findViewWithTag("history_contact_name")).getText().toString().equals("山田太郎"));
		assertEquals("00:01:05", ((TextView)row.findViewWithTag("history_message")).getText().toString());
		assertEquals(R.drawable.history_out, resourceOf((ImageView)row.findViewWithTag("history_direction")));
		View missed = list().getAdapter().getView(1, null, list());
		assertEquals(R.drawable.history_in_missed, resourceOf((ImageView)missed.findViewWithTag("history_direction")));
		// a recycled row keeps the contact of the row that it shows now
		((HistoryArrayAdapter)list().getAdapter()).clearCacheData("09055556666");
		// After the first row's cached contact is cleared, its view is reused for row 2 and must
		// end up with row 2's contact name.
		View recycled = list().getAdapter().getView(0, null, list());
		list().getAdapter().getView(2, recycled, list());
		settle();
		assertEquals("山田太郎", ((TextView)recycled.findViewWithTag("history_contact_name")).getText().toString());
		// frequent: one row per number
		show(2);
		// The three history rows hold two numbers, so the frequent tab shows two rows.
		assertEquals(2, rows());
		show(0);
		// Dialog item 0 deletes the one entry, 1 every entry of the row's number and 2 all
		// entries; row 1 is the missed call from 0312345678, so both of its entries go.
		longPress(1, 1); // every entry of 0312345678
		assertEquals(1, rows());
		longPress(0, 0); // that one entry
		assertEquals(0, rows());
		history.insertHistory(0, "09055556666", new Date(now), 5, false, false);
		history.insertHistory(0, "09077778888", new Date(now), 5, false, false);
		// Switching away and back makes the history list pick up the rows inserted while it was
		// shown.
		show(2);
		show(0);
		assertEquals(2, rows());
		longPress(0, 2); // all
		assertEquals(0, rows());
		// a failed query leaves the history empty
		history.deleteTargetTable();
		// After the table is dropped, getAll must return an empty list rather than fail.
		assertTrue(history.getAll().isEmpty());
	}

	@Test
	public void favouritesChooseANumberAndLoseTheirStar() throws Exception {
		long id = ContactsStandIn.add("佐藤花子", "サトウ", "ハナコ", true, null, Phone.TYPE_MOBILE, "09011110000");
		ContactsStandIn.addNumber(id, Phone.TYPE_HOME, "0398765432");
		ContactsStandIn.add("鈴木一郎", "スズキ", "イチロウ", false, null, Phone.TYPE_MOBILE, "09022220000");
		launch();
		show(1);
		// Only the starred contact shows under favourites.
		waitFor(() -> rows() == 1);
		list().performItemClick(null, 0, 0);
		AlertDialog chooser = (AlertDialog)ShadowDialog.getLatestDialog();
		// A contact with two numbers opens a chooser that lists each as type label, colon and
		// number; item 1 is the home number added second.
		assertEquals("自宅:0398765432", chooser.getListView().getAdapter().getItem(1).toString());
		shadowOf(chooser).clickOnItem(1);
		settle();
		assertEquals("0398765432", text(R.id.CallNumber));
		assertEquals("佐藤花子", text(R.id.CallPerson));
		// The first long-press item removes the star, and the favourites list then empties.
		longPress(0, 0);
		assertFalse(ContactsStandIn.isStarred(id));
		waitFor(() -> rows() == 0);
	}

	@Test
	public void searchFiltersByNameOrReading() throws Exception {
		ContactsStandIn.add("山田太郎", "ヤマダ", "タロウ", false, null, Phone.TYPE_MOBILE, "0312345678");
		ContactsStandIn.add("鈴木一郎", "スズキ", "イチロウ", false, null, Phone.TYPE_MOBILE, "09022220000");
		ContactsStandIn.add("佐藤花子", "サトウ", "ハナコ", false, null, Phone.TYPE_MOBILE, "09022220001");
		ContactsStandIn.add("山本一", "ヤマモト", "ハジメ", false, null, Phone.TYPE_MOBILE, "1");
		launch();
		show(3);
		EditText search = (EditText)top.getSupportActionBar().getCustomView();
		// The search matches readings as well as names: this query is one contact's family-name
		// reading, the next query is part of another contact's name.
		search.setText("ヤマダ");
		waitFor(() -> rows() == 1);
		assertEquals("山田太郎", ((ContactData)list().getAdapter().getItem(0)).getName());
		search.setText("鈴木");
		waitFor(() -> rows() == 1 && ((ContactData)list().getAdapter().getItem(0)).getName().equals("鈴木一郎"));
		// a row with a one-digit number, recycled for a full one, shows the number again
		search.setText("山");
		waitFor(() -> rows() == 2);
		// Of the two contacts found, the row whose number has one digit is built first, then its
		// view is recycled for the other.
		int shortRow = ((ContactData)list().getAdapter().getItem(0)).getNumber().length() < 2 ? 0 : 1;
		View row = list().getAdapter().getView(shortRow, null, list());
		row = list().getAdapter().getView(1 - shortRow, row, list());
		// The recycled row is measured at an exact width of 480 pixels; its reading view must
		// still take up height.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertTrue(row.findViewById(R.id.yomiView).getMeasuredHeight() > 0);
		// a picked result, then digits deleted on the dial pad: every contact with that number
		search.setText("鈴木");
		waitFor(() -> rows() == 1);
		list().performItemClick(null, 0, 0);
		top.findViewById(R.id.deleteBtn).performClick();
		settle();
		top.findViewById(R.id.deleteBtn).performClick();
		// After the pick the field holds "09022220000"; deleting digits searches by what is left,
		// which also prefixes "09022220001", so two contacts show.
		waitFor(() -> rows() == 2);
	}

	@Test
	public void dialPadBuildsSearchesPastesAndCopies() throws Exception {
		ContactsStandIn.add("山田太郎", "ヤマダ", "タロウ", false, null, Phone.TYPE_MOBILE, "0312345678");
		launch();
		press("031");
		// Each key press adds to the number field and turns the delete key into its delete
		// graphic.
		assertEquals("031", text(R.id.CallNumber));
		ImageView delete = (ImageView)top.findViewById(R.id.deleteBtn);
		assertEquals(R.drawable.del_button_style, resourceOf(delete));
		// "031" is a prefix of the stored number, so the one contact is found.
		waitFor(() -> rows() == 1);
		list().performItemClick(null, 0, 0);
		assertEquals("0312345678", text(R.id.CallNumber));
		assertEquals("山田太郎", text(R.id.CallPerson));
		top.findViewById(R.id.deleteBtn).performClick();
		assertEquals("031234567", text(R.id.CallNumber));
		// A long press on delete clears the whole number, hides the number panel and switches the
		// key back to its keypad graphic.
		top.findViewById(R.id.deleteBtn).performLongClick();
		settle();
		assertEquals(View.GONE, top.findViewById(R.id.callNumberBase).getVisibility());
		assertEquals(R.drawable.keypad_button_style, resourceOf(delete));
		ClipboardManager clipboard = (ClipboardManager)top.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("tel: 03-9999-0000");
		// A long press on key 5 pastes the clipboard, keeping only the digits: "tel: 03-9999-0000"
		// becomes "0399990000".
		top.findViewById(R.id.numBtn5).performLongClick();
		assertEquals("0399990000", text(R.id.CallNumber));
		clipboard.setText("");
		// A long press on the number copies it into the clipboard, emptied just before.
		top.findViewById(R.id.CallNumber).performLongClick();
		assertEquals("0399990000", clipboard.getText().toString());
	}

	@Test
	public void addressBookPicksANumberAndAddButtonAddsContacts() throws Exception {
		ContactsStandIn.add("山田太郎", "ヤマダ", "タロウ", false, null, Phone.TYPE_MOBILE, "+81 3-1234-5678");
		launch();
		top.findViewById(R.id.addressBtn).performClick();
		Intent open = shadowOf(top).getNextStartedActivity();
		assertEquals(AddressBookBase.class.getName(), open.getComponent().getClassName());
		Activity book = Robolectric.buildActivity(AddressBookBase.class, open).setup().get();
		Intent pick = shadowOf(book).getNextStartedActivityForResult().intent;
		// From the history tab the address book asks for a phone row, and the result names that
		// row by its id appended to the phone URI.
		assertEquals(Phone.CONTENT_URI, pick.getData());
		long phoneRow;
		try (Cursor c = top.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null)) {
			c.moveToFirst();
			phoneRow = c.getLong(c.getColumnIndexOrThrow(Phone._ID));
		}
		shadowOf(book).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(phoneRow))));
		settle();
		// The picked "+81 3-1234-5678" is converted as in the dialling tests, to "01081312345678".
		assertEquals("01081312345678", text(R.id.CallNumber));
		assertEquals("山田太郎", text(R.id.CallPerson));
		// favourites opened next keep that number: a starred contact whose first number lacks it
		long id = ContactsStandIn.add("佐藤花子", "サトウ", "ハナコ", true, null, Phone.TYPE_HOME, "0311112222");
		ContactsStandIn.addNumber(id, Phone.TYPE_MOBILE, "+81 3-1234-5678");
		((HistoryFragment)content(top)).onNavigationItemSelected(1, 1); // one tap, as the list of views gives
		waitFor(() -> rows() == 1 && ((ContactData)list().getAdapter().getItem(0)).getNumber().equals("01081312345678"));
		// a known number is not added again; a new one opens the insert screen
		top.findViewById(R.id.AddButton).performClick();
		// The number already belongs to a contact, so adding it is refused with a toast.
		assertTrue(ShadowToast.showedToast("すでに登録されています"));
		top.findViewById(R.id.deleteBtn).performClick();
		top.findViewById(R.id.AddButton).performClick();
		Intent insert = shadowOf(top).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		// With its last digit deleted the number is new, so the insert screen opens carrying
		// "0108131234567".
		assertEquals("0108131234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void addressBookInFavouritesStarsThePickedContact() throws Exception {
		long id = ContactsStandIn.add("山田太郎", "ヤマダ", "タロウ", false, null, Phone.TYPE_MOBILE, "0312345678");
		launch();
		show(1);
		top.findViewById(R.id.addressBtn).performClick();
		Activity book = Robolectric.buildActivity(AddressBookBase.class, shadowOf(top).getNextStartedActivity()).setup().get();
		Intent pick = shadowOf(book).getNextStartedActivityForResult().intent;
		// From favourites the pick is of a whole contact, and the result stars it, so it shows as
		// the one favourite.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(book).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))));
		waitFor(() -> ContactsStandIn.isStarred(id) && rows() == 1);
	}

	@Test
	public void freeNumbersFlipTheCallButton() throws Exception {
		launch();
		// The broadcast makes the screen reload its free-number list; a dialled number on that
		// list flips the call button to its free graphic, and another number flips it back.
		top.sendBroadcast(new Intent("com.lorberex.FREE_NUMBER"));
		settle();
		press("0503001234");
		settle();
		ImageView call = (ImageView)top.findViewById(R.id.callBtn);
		assertEquals(R.drawable.call_button_grph_free, resourceOf(call));
		top.findViewById(R.id.deleteBtn).performLongClick();
		settle();
		press("03");
		settle();
		assertEquals(R.drawable.call_button_grph, resourceOf(call));
		// a malformed saved list leaves no free numbers
		prefs().edit().putString("FreeNumberList", "[").commit();
		top.sendBroadcast(new Intent("com.lorberex.FREE_NUMBER"));
		settle();
		top.findViewById(R.id.deleteBtn).performLongClick();
		settle();
		press("0503001234");
		assertEquals(R.drawable.call_button_grph, resourceOf(call));
	}

	@Test
	public void codecCodesStoreTheCodecWithoutACall() throws Exception {
		launch();
		host.HostDevice.runStartedServices();
		waitFor(() -> phone.fb.JNILibrary.getInstance().getRegister());
		// Each row holds the code dialled, the codec value stored under keyCodec and the name the
		// toast begins with.
		String[][] codes = {{"#*729", "2", "G729"}, {"#*476", "1", "GSM"}, {"#*4522", "3", "iLBC"}};
		for (String[] code : codes) {
			top.findViewById(R.id.deleteBtn).performLongClick();
			settle();
			press(code[0]);
			top.findViewById(R.id.callBtn).performClick();
			assertEquals(code[1], prefs().getString("keyCodec", null));
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(code[2] + "に設定しました"));
		}
		// None of the codes may place a call through the engine.
		assertNull(host.ShadowJNILibrary.getLatestCall());
	}

	@Test
	public void feedbackMailCarriesTheLastCallId() throws Exception {
		launch();
		assertTrue(shadowOf(top).clickMenuItem(R.id.feedback));
		Dialog feedback = ShadowDialog.getLatestDialog();
		feedback.findViewById(R.id.sendButton).performClick();
		// With no saved call id, the send button only shows a toast.
		assertTrue(ShadowToast.showedToast("有効なコールがありませんでした。通話の後に実行できます。"));
		prefs().edit().putString("keyPrevCallId", "abc@127.0.0.1").commit();
		assertTrue(shadowOf(top).clickMenuItem(R.id.feedback));
		ShadowDialog.getLatestDialog().findViewById(R.id.sendButton).performClick();
		Intent chooser = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// With an id saved, sending opens a chooser whose mail text includes "CallID:" followed by
		// that id.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("CallID:abc@127.0.0.1"));
	}
}
