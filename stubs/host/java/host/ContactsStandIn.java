/*
 * Plain stand-in for the device's contacts provider (com.android.contacts), which Robolectric does
 * not have (not the real provider): an address book over SQLite that answers the URIs, columns,
 * selections and sort orders the app uses. HostDevice registers it; a run fills it with add().
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {

	private static final String AUTHORITY = ContactsContract.AUTHORITY;
	private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	/** The number as the app compares it: no hyphens or spaces, "+" as "010". */
	private static final String NORMALIZED = "replace(replace(replace(data1, '-', ''), ' ', ''), '+', '010')";

	private static final int DATA = 1, PHONES = 2, PHONE_ID = 3, PHONE_FILTER = 4, LOOKUP = 5, CONTACT = 6, PHOTO = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "data/phones/#", PHONE_ID);
		MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONE_FILTER);
		MATCHER.addURI(AUTHORITY, "phone_lookup/*", LOOKUP);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", PHOTO);
	}

	private static ContactsStandIn instance;
	private SQLiteDatabase db;

	/** Registers a new, empty address book for the app's context. */
	public static ContactsStandIn register() {
		instance = Robolectric.setupContentProvider(ContactsStandIn.class, AUTHORITY);
		return instance;
	}

	/**
	 * Adds a contact with a phone number of that type (ContactsContract's Phone.TYPE_*), its reading
	 * as the phonetic family and given names, and a photo (PNG bytes, or null); returns its id.
	 */
	public static long add(String name, String familyReading, String givenReading, boolean starred, byte[] photo,
			int type, String number) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("phonetic_name", nullToEmpty(familyReading) + nullToEmpty(givenReading));
		contact.put("starred", starred ? 1 : 0);
		contact.put("photo", photo);
		long id = instance.db.insert("contacts", null, contact);
		ContentValues reading = new ContentValues();
		reading.put("contact_id", id);
		reading.put("mimetype", NAME);
		reading.put("data1", name);
		reading.put("data7", givenReading);
		reading.put("data9", familyReading);
		instance.db.insert("data", null, reading);
		addNumber(id, type, number);
		return id;
	}

	/** Adds another phone number to a contact. */
	public static void addNumber(long contactId, int type, String number) {
		ContentValues phone = new ContentValues();
		phone.put("contact_id", contactId);
		phone.put("mimetype", PHONE);
		phone.put("data1", number);
		phone.put("data2", type);
		instance.db.insert("data", null, phone);
	}

	public static boolean isStarred(long contactId) {
		try (Cursor c = instance.db.rawQuery("SELECT starred FROM contacts WHERE _id = ?",
				new String[] {String.valueOf(contactId)})) {
			return c.moveToFirst() && c.getInt(0) == 1;
		}
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, phonetic_name TEXT,"
				+ " starred INTEGER NOT NULL DEFAULT 0, photo BLOB)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
				+ " data2 INTEGER, data7 TEXT, data9 TEXT)");
		db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, contact_id, contact_id AS raw_contact_id,"
				+ " mimetype, data1, data2, data7, data9, data1 AS number, data2 AS type, display_name,"
				+ " phonetic_name, starred, CASE WHEN photo IS NULL THEN 0 ELSE contact_id END AS photo_id,"
				+ " 'local' AS account_type FROM data JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("view_data");
		switch (MATCHER.match(uri)) {
		case DATA:
			break;
		case PHONES:
			builder.appendWhere("mimetype = '" + PHONE + "'");
			break;
		case PHONE_ID:
			builder.appendWhere("mimetype = '" + PHONE + "' AND _id = ");
			builder.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		case PHONE_FILTER:
			builder.appendWhere("mimetype = '" + PHONE + "' AND " + NORMALIZED + " = ");
			builder.appendWhereEscapeString(normalize(uri.getLastPathSegment()));
			break;
		case LOOKUP:
			builder.setTables("(SELECT contact_id AS _id, display_name, starred, photo_id, number, type, account_type,"
					+ " " + NORMALIZED + " AS normalized FROM view_data WHERE mimetype = '" + PHONE + "')");
			builder.appendWhere("normalized = ");
			builder.appendWhereEscapeString(normalize(uri.getLastPathSegment()));
			break;
		case PHOTO:
			return db.rawQuery("SELECT photo AS data15 FROM contacts WHERE _id = ? AND photo IS NOT NULL",
					new String[] {uri.getPathSegments().get(1)});
		default:
			throw new IllegalArgumentException("not in this address book: " + uri);
		}
		Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only the contacts/# URI is accepted, and only the starred flag is written: a missing or
		// false value clears it. The Android contacts provider also updates other columns of a
		// contact, leaves starred alone when it is not given, and takes updates on its data and
		// raw-contact URIs.
		if (MATCHER.match(uri) != CONTACT) {
			throw new IllegalArgumentException("cannot update " + uri);
		}
		ContentValues contact = new ContentValues();
		contact.put("starred", Boolean.TRUE.equals(values.getAsBoolean(ContactsContract.Contacts.STARRED)) ? 1 : 0);
		return db.update("contacts", contact, "_id = ?", new String[] {uri.getLastPathSegment()});
	}

	private static String normalize(String number) {
		return number.replace("-", "").replace(" ", "").replace("+", "010");
	}

	@Override
	public String getType(Uri uri) {
		// In this stub every URI gives null, where the Android contacts provider reports a MIME
		// type for each URI it serves.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// In this stub insert always throws, whereas the Android contacts provider inserts raw
		// contacts and data rows through this call.
		throw new UnsupportedOperationException("the app adds contacts through the system's insert screen");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// In this stub delete always throws, whereas the Android contacts provider deletes
		// contacts and their rows through this call.
		throw new UnsupportedOperationException("the app deletes no contacts");
	}
}
