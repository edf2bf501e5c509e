/*
 * Does the end-of-call bookkeeping without a screen of its own. When it resumes, it matches the
 * number from the launching intent to a history item and to contact details, and shows an absence
 * notification for an arrival item flagged absent. It then records the number in the history,
 * resets the call sound flags, closes the incoming-call activity for SIP calls and finishes. If it
 * is relaunched from the recent-apps list, it only opens TopActivity.
 */
package phone.fb.dial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorberex.serversman050.TopActivity;

import phone.fb.Mode;
import phone.fb.NotifyControler;
import phone.fb.arrival.IncomingActivityHelper;
import phone.fb.history.AddressbookManager;
import phone.fb.history.CallHistoryItem;
import phone.fb.history.HistoryMaker;

public class DummyActivity extends Activity {

    @Override
    public void onPostResume() {
        super.onPostResume();
        Log.d("DummyActivity", "onPostResume");

        /** 履歴から起動された場合はTopActivityを開く */
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            Log.d("DummyActivity", "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
            final Intent act_intent = new Intent(this, TopActivity.class);
            startActivity(act_intent);
            // The history work below was done when the call ended, so it is not run again.
            finish();
            return;
        }

        // The intent carries the NUMBER, TIMESTAMP and SOURCE extras; SOURCE is read only if an
        // incoming activity is still open.
        Intent intent = getIntent();
        String number = intent.getStringExtra("NUMBER");
        final String timestamp = intent.getStringExtra("TIMESTAMP");
        final String source = intent.getStringExtra("SOURCE");

        HistoryMaker historyMaker = HistoryMaker.getInstance(this);
        CallHistoryItem item = historyMaker.getItem(number);

        // The number goes through two rewrites until a history item matches. With "1840312345678",
        // replaceFirst drops the first "0", giving "184312345678", and replace then drops every
        // "184", giving "312345678". The rewritten number is used for the rest of the method even
        // if no lookup matched.
        if(item == null) {
            number = number.replaceFirst("0", "");
            item = historyMaker.getItem(number);

            if(item == null) {
                number = number.replace("184", "");
                item = historyMaker.getItem(number);
            }
        }
        // Fills the item's name, kana and photo id from contacts; it returns at once when item is
        // null.
        AddressbookManager.searchKanaByNumber(this, number, item);

        Bitmap bitmap = null;
        String who = number;
        if((item != null) && (item.getName() != null)) {
            who = item.getName();
            // This value is the contact id stored by searchKanaByNumber, which is the id getPhoto
            // turns into a contact URI; 0 means no photo.
            long photo_id = item.getPhotoId();
            if(photo_id > 0) {
                Log.d("DummyActivity:onCreate", "photoId=" + photo_id);
                bitmap = AddressbookManager.getPhoto(this, photo_id);
            } else {
                Log.d("DummyActivity:onCreate", "no photo");
            }

        } else {
            if(number.toLowerCase().equals("anonymous")) {
                /* 非通知の場合は表示名を「非通知」にする */
                who = "非通知";
            }
        }
        if(item != null) {
            // Only an item whose id equals Mode.ARRIVAL's value and that is flagged absent
            // produces the notification; any notification already shown is cleared first.
            if(item.getId() == Mode.ARRIVAL.getValue()) {
                if(item.getIsAbsence()) {
                    /** 不在通知 */
                    NotifyControler crt = NotifyControler.getInstance(this);
                    if(crt.isNotify()) {
                        crt.clearNotify();
                    }
                    crt.showNotifyAbsence(bitmap, who, timestamp);
                }
            }
            try {
                // A failure is printed and skipped, so the cleanup below still runs.
                historyMaker.insertItem(number, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /** 初期化処理 */
        CallSoundManager.getInstance().setIsSpeaker(false);
        CallSoundManager.getInstance().setIsMute(false);

        Activity activity = IncomingActivityHelper.getInstance().getActivity();
        if(activity != null) {
            if(!activity.isFinishing()) {
                // The incoming activity is closed only when it is not already finishing and the
                // call came from SIP.
                if(source.equals("SIP")) {
                    activity.finish();
                }
            }
        }

        IncomingActivityHelper.getInstance().setStateInit();
        finish();
    }
}
