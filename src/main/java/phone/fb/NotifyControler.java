/*
 * Singleton that posts and clears two kinds of notification for the current activity. showNotify
 * posts a custom-layout notification under a fixed ID, with a stop button that sends a broadcast;
 * clearNotify cancels it. showNotifyAbsence posts a missed-call notification under an ID derived
 * from the call time and remembers that ID so that clearNotifyAbsence can cancel it. Each path
 * tracks its own flag, which isNotify and isNotifyAbsence report.
 */
package phone.fb;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lorberex.serversman050.R;
import com.lorberex.serversman050.TopActivity;

import java.util.Random;

public class NotifyControler {

    private static NotifyControler m_inst = null;
    /**
     * Static and replaced by every getInstance call, so intents and strings always come from the
     * activity passed most recently.
     */
    private static Activity m_activity = null;

    public static String NOTIFY_STOP_EVENT = "notify_stop_event_key";

    private boolean m_isNotify = false;
    private boolean m_isNotifyAbsence = false;
    private int m_absenceId;
    /**
     * Obtained once, from the activity that first created the singleton.
     */
    private NotificationManager m_mng = null;

    private NotifyControler(Activity activity) {
        m_activity = activity;
        m_mng = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotifyControler getInstance(Activity activity) {
        m_activity = activity;
        if (m_inst == null) {
            m_inst = new NotifyControler(m_activity);
        }
        return m_inst;
    }

    public void showNotify(String message, String who, Bitmap avatarBitmap) {
        // どのActivtyへ遷移するかを宣言したIntent
        Intent intent = m_activity.getIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(m_activity, 0, intent, 0);

        // Builderの初期化 x 位置指定 x 情報(タイトル＆テキスト) x 時間 x 消去可否
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_activity);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(message);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(who);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        
        // The custom layout replaces the standard content; without an avatar, the image falls back
        // to the app icon.
        RemoteViews contentView = new RemoteViews(m_activity.getPackageName(), R.layout.notify_button);
        if (avatarBitmap != null) {
            contentView.setImageViewBitmap(R.id.notify_image_icon, avatarBitmap);
        } else {
            contentView.setImageViewResource(R.id.notify_image_icon, R.drawable.app_icon);
        }
        contentView.setTextViewText(R.id.notify_title, who);
        contentView.setTextViewText(R.id.notify_text, message);
        // The stop button sends a broadcast whose action is NOTIFY_STOP_EVENT, so only receivers
        // registered for that action react to it.
        Intent intent2 = new Intent(NOTIFY_STOP_EVENT);
        PendingIntent buttonIntent = PendingIntent.getBroadcast(m_activity, 0, intent2, 0);
        contentView.setOnClickPendingIntent(R.id.notify_stop_button, buttonIntent);

        builder.setContent(contentView);
        // The fixed ID R.string.app_name means each call replaces the previous notification, and
        // clearNotify can cancel it by the same ID.
        m_mng.notify(R.string.app_name, builder.getNotification());
        m_isNotify = true;
    }

    public void showNotifyAbsence(Bitmap bitmap, String person, String timestamp) {
        long unixtime = Long.parseLong(timestamp);

        // どのActivtyへ遷移するかを宣言したIntent
        Intent intent = new Intent(m_activity, TopActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_activity, 0, intent, 0);

        // Builderの初期化 x 位置指定 x 情報(タイトル＆テキスト) x 時間 x 消去可否
        NotificationCompat.Builder builder;

        builder = new NotificationCompat.Builder(m_activity);

        // タップされた時の動作の登録
        builder.setContentIntent(pendingIntent);
        // 一時表示
        String message = m_activity.getString(R.string.notify_absence);
        builder.setTicker(message);

        // スモールアイコンの登録
        builder.setSmallIcon(R.drawable.app_icon);

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        // タイトル
        builder.setContentTitle(m_activity.getString(R.string.app_name));

        // メッセージ内容
        builder.setContentText(person + "から" + message);

        // 一覧リストへの表示時間
        builder.setWhen(unixtime);

        // 消去するかの設定
        builder.setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS);
        // Uses the same seeding as AbsenceNotify, so the same call timestamp yields the same ID in
        // both.
        Random rnd = new Random();
        rnd.setSeed(unixtime);
        int rndId = rnd.nextInt();
        m_mng.notify(rndId, builder.getNotification());
        // Overwrites any earlier ID, so only the most recent missed-call notification from this
        // object can be cancelled later.
        m_absenceId = rndId;
        m_isNotifyAbsence = true;
    }

    /**
     * 通知をクリア
     */
    public void clearNotify() {

        // The flag is reset only when a manager exists.
        if (m_mng != null) {
            m_mng.cancel(R.string.app_name);
            m_isNotify = false;
        }
    }

    /**
     * 通知をクリア
     */
    public void clearNotifyAbsence() {

        if (m_mng != null) {
            // Cancels the latest missed-call notification by the ID that it was posted under.
            m_mng.cancel(m_absenceId);
            m_isNotifyAbsence = false;
        }
    }

    /**
     * Reflects only calls made through this object; auto-cancel on tap does not reset it.
     */
    public boolean isNotify() {
        return m_isNotify;
    }

    public boolean isNotifyAbsence() {
        return m_isNotifyAbsence;
    }
}
