/*
 * Static helpers that look a phone number up in the Android contacts provider and read or change
 * what they find: display name, contact id, raw contact id, starred state, phonetic names and
 * photo. Each number lookup sends the number URI-encoded through a contacts filter URI, and
 * several narrow the rows with an account_type selection built from ACCOUNT_TYPE. On a miss or a
 * caught exception the query methods return a default (null, -1, false or an unchanged item).
 * searchKanaByNumber fills a CallHistoryItem in place and stores the contact id as its photo id,
 * and getPhoto later turns that id back into the contact's photo.
 */
package phone.fb.history;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.lorberex.serversman050.R;
import com.lorberex.serversman050.SPhoneApiInterface;

import java.io.IOException;
import java.io.InputStream;

public class AddressbookManager {

    /* 連絡先の検索を絞り込むaccount_type */
    public static String ACCOUNT_TYPE = "hoge";

    /**
     * 電話番号から表示名を検索
     */
    public static String searchDispNameByNumber(final Context context,
                                                final String number) {
        // Stays null if the query throws; the checks below then skip reading and the method
        // returns null.
        Cursor cursor = null;
        String name = null;
        try {
            cursor = context.getContentResolver().query(
                            Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(number)
                            ),
                            new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                            "account_type = '" + ACCOUNT_TYPE + "'",
                            null,
                            null);

        } catch(Exception e) {
            e.printStackTrace();
        }
        // Only the first matching row is read; with no rows the name stays null.
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(
                    cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    /**
     * 電話番号からアドレス帳の名前・カナ・写真IDをitemに設定する
     */
    public static void searchKanaByNumber(final Context context,
                                          final String number,
                                          final CallHistoryItem item) {

        // A number with no history item has nothing to fill.
        if(item == null) {
            return;
        }
        // The fixed support-center name is set first; a contacts match below overwrites it through
        // setName, and without a match it stays.
        if(SPhoneApiInterface.isSupportCenterNumber(number)) {
            item.setName(context.getString(R.string.supportCenterName));
        }
        Cursor cursor_1 = null;
        Cursor cursor_2 = null;
        try {
            // No selection is given here, so phones from every account are candidates, unlike the
            // account-filtered lookups in this class.
            cursor_1 = context.getContentResolver().query(
                            Uri.withAppendedPath(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                                    Uri.encode(number)
                            ),
                            new String[] {
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                            },
                            null,
                            null,
                            null);

            // A return inside the try still runs the finally block, so the cursors are closed on
            // every early exit.
            if(cursor_1 == null) {
                Log.d("AddressbookManager", "cursor_1 null: number=" + number);
                return;
            }
            if(!cursor_1.moveToFirst()) {
                return;
            }
            boolean is_hit = false;
            String name1 = null;
            long contact_id = 0;
            long photo_id = 0;
            // Scans rows until a stored number, once normalized, equals the given number exactly.
            // name1, contact_id and photo_id hold the last row read, so after a hit they belong to
            // the matching row.
            do {
                name1 = cursor_1.getString(
                            cursor_1.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                contact_id = cursor_1.getLong(
                        cursor_1.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                photo_id = cursor_1.getLong(
                        cursor_1.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));

                String numberData = cursor_1.getString(
                        cursor_1.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Normalizes the stored number. For example, "+81 90-1234-5678" loses its hyphens
                // and space to become "+819012345678", and the "+" then becomes "010", giving
                // "010819012345678".
                numberData = numberData.replace("-", "");
                numberData = numberData.replace(" ", "");
                numberData = numberData.replace("+", "010");
                if (numberData.equals(number)) {
                    is_hit = true;
                    break;
                }
            }while (cursor_1.moveToNext());

            // A filter match without an exact normalized match leaves the item unchanged.
            if(!is_hit) {
                return;
            }
            // Reads the structured-name row of the matched contact. DATA7 and DATA9 are the
            // columns that the StructuredName phonetic given and family name constants alias, so
            // the lookups by those names below find them.
            cursor_2 = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] {
                                    ContactsContract.Contacts.Data.DATA7,
                                    ContactsContract.Contacts.Data.DATA9
                            },
                            ContactsContract.Data.CONTACT_ID + " = " + contact_id +
                                    " AND " + ContactsContract.Data.MIMETYPE + " = '"
                                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                            null,
                            null);

            if(cursor_2 == null) {
                Log.d("AddressbookManager", "cursor_2 null: number=" + number);
                return;
            }
            if(!cursor_2.moveToFirst()) {
                return;
            }
            String familyNameKana = null;
            String firstNameKana = null;
            // If the contact has several name rows, the values of the last row win.
            do {
                familyNameKana = cursor_2.getString(
                        cursor_2.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                firstNameKana = cursor_2.getString(
                        cursor_2.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
            } while (cursor_2.moveToNext());

            // These setters run only after both queries succeed, so the item is changed all at
            // once or not at all.
            item.setName(name1);
            item.setFamilyNameKana(familyNameKana);
            item.setFirstNameKana(firstNameKana);
            // The contact id, not the photo id, is stored when a photo exists. DummyActivity
            // passes it to getPhoto, which builds a Contacts URI from it, and 0 tells callers
            // there is no photo.
            if (photo_id > 0) {
                item.setPhotoId(contact_id);
            } else {
                item.setPhotoId(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor_1 != null && !cursor_1.isClosed()) {
                cursor_1.close();
            }
            if(cursor_2 != null && !cursor_2.isClosed()) {
                cursor_2.close();
            }
        }
        return;
    }

    /**
     * 電話番号からcontactsのIDを取得
     */
    public static long searchContactIdByNumber(final Context context,
                                               final String number) {
        Cursor cursor = null;
        // -1 is returned on a null cursor, no rows or a caught exception. No account filter is
        // applied, so a contact from any account matches.
        long contactId = -1;
        try {
            cursor = context.getContentResolver().query(
                            Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(number)
                            ),
                            new String[] {
                                    ContactsContract.PhoneLookup._ID
                            },
                            null,
                            null,
                            null);

            if(cursor == null) {
                return -1;
            }
            if(!cursor.moveToFirst()) {
                return -1;
            }
            contactId = cursor.getLong(
                    cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * 電話番号からphonesのrawコンタクトIDを取得
     */
    public static long searchRawContactIdByNumber(final Context context,
                                                  final String number) {
        // Works in two steps: first the contact id from the account-filtered phone lookup, then
        // the raw contact of that contact's phone data row in the same account. The first row of
        // each query is taken.
        Cursor cursor_1 = null;
        Cursor cursor_2 = null;
        // Stays -1 unless both queries return a row.
        long rawContactId = -1;
        try {
            cursor_1 = context.getContentResolver().query(
                            Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(number)
                            ),
                            new String[] {
                                    ContactsContract.PhoneLookup._ID
                            },
                            "account_type = '" + ACCOUNT_TYPE + "'",
                            null,
                            null);

            // Each miss returns -1, and the finally block still closes whatever cursor is open.
            if(cursor_1 == null) {
                return -1;
            }
            if(!cursor_1.moveToFirst()) {
                return -1;
            }
            long contact_id = cursor_1.getLong(
                    cursor_1.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

            cursor_2 = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] {
                                    ContactsContract.Contacts.Data.RAW_CONTACT_ID
                            },
                            "account_type = '" + ACCOUNT_TYPE + "'" +
                                    " AND " + ContactsContract.Data.CONTACT_ID + " = " + contact_id +
                                    " AND " + ContactsContract.Data.MIMETYPE + " = '"
                                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                            null,
                            null);

            if(cursor_2 == null) {
                return -1;
            }
            if(!cursor_2.moveToFirst()) {
                return -1;
            }
            rawContactId = cursor_2.getLong(
                    cursor_2.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID));
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor_1 != null && !cursor_1.isClosed()) {
                cursor_1.close();
            }
            if(cursor_2 != null && !cursor_2.isClosed()) {
                cursor_2.close();
            }
        }
        return rawContactId;
    }

    /**
     * アドレス帳でお気に入りに指定されているか
     */
    public static boolean isStarred(final Context context,
                             final String number) {
        Cursor cursor = null;
        // Stays -1 if nothing is read; only a stored value of exactly 1 gives true, so 0, -1 and
        // failures all give false.
        int isStarred = -1;
        try {
            cursor = context.getContentResolver().query(
                            Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(number)
                            ),
                            new String[] {
                                    ContactsContract.PhoneLookup.STARRED
                            },
                            "account_type = '" + ACCOUNT_TYPE + "'",
                            null,
                            null);

            if(cursor == null) {
                return false;
            }
            if(!cursor.moveToFirst()) {
                return false;
            }
            isStarred = cursor.getInt(
                    cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.STARRED));
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return (isStarred == 1) ? true : false;
    }

    /**
     * アドレス帳のお気に入り状態を変更
     */
    public static void setStarred(final Context context,
                           final String number,
                           final boolean isStarred) {

        // Looks up the first account-filtered contact for the number and writes the flag to that
        // contact's row. When nothing matches, nothing is written.
        Log.d("AddressbookManager:setStarred", number + "[" + String.valueOf(isStarred) + "]");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                            Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(number)
                            ),
                            new String[] {
                                                ContactsContract.PhoneLookup._ID
                            },
                            "account_type = '" + ACCOUNT_TYPE + "'",
                            null,
                            null);

            if(cursor == null) {
                return;
            }
            if(!cursor.moveToFirst()) {
                return;
            }
            long contactId = cursor.getLong(
                                cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            // The update goes to the aggregate contact URI, so the flag applies to the contact as
            // a whole rather than to one phone row.
            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            ContentValues values = new ContentValues(1);
            values.put(ContactsContract.Contacts.STARRED, isStarred);
            // The updated row count is not read, so the caller is not told whether a row changed.
            context.getContentResolver().update(uri, values, null, null);

        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * アドレス帳情報からPhotoを取り出す
     */
    public static synchronized Bitmap getPhoto(final Context context,
                                               final long photoId) {

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                                context.getContentResolver(), uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        // A contact with no photo gives a null stream; the close is then skipped, and a close
        // failure is ignored because the bitmap is already decoded.
        if (in != null) {
            try { in.close(); } catch (IOException e) { }
        }

        return bitmap;
    }
}
