/*
 * Turns a missed incoming call into a system notification that shows the caller's contact name and
 * photo when the number is found in the address book, or the number itself otherwise.
 * displayNotify resolves the caller and then calls showNotifyAbsence to post the notification.
 * After posting, it sets a persistent preference flag recording that a missed-call notification
 * has been shown. The timestamp string carries the call time and serves both as the notification
 * time and as the seed for its ID.
 */
package com.lorberex.serversman050.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorberex.serversman050.R;
import com.lorberex.serversman050.TopActivity;

import java.util.Date;
import java.util.Random;

import phone.fb.Mode;
import phone.fb.history.AddressbookManager;
import phone.fb.history.CallHistoryItem;

public class AbsenceNotify {

	/**
	 * Reassigned on every post, so it only ever holds the manager fetched most recently.
	 */
	private static NotificationManager m_mng;

	public static void displayNotify(Context context, String number, String timestamp) {
		// The timestamp must be epoch milliseconds as a decimal string; anything non-numeric
		// throws NumberFormatException before any notification appears.
		Date date = new Date(Long.parseLong(timestamp));
		CallHistoryItem item = new CallHistoryItem(Mode.ARRIVAL.getValue(),
				0, 
				number, date, 0, true, false);
		// The lookup writes the contact name and photo id into item, and the branch below treats a
		// null name as no address-book match.
		AddressbookManager.searchKanaByNumber(context, number, item);
		Bitmap bitmap = null;
		String who = number;
		
		if (item != null &&
				item.getName() != null) {
			who = item.getName();
			long photoId = item.getPhotoId();
			// A photo is fetched only for a positive id; otherwise the notification has no large
			// icon.
			if (photoId > 0L) {
				Log.d("AbsenceNotify", "photoId=" + photoId);
				bitmap = AddressbookManager.getPhoto(context, photoId);
			}else{
				Log.d("AbsenceNotify", "no photo");
			}
		} else if (number.toLowerCase().equals("anonymous")) {	// 番号非通知の場合
			who = "非通知";
		}
		
		showNotifyAbsence(context, bitmap, who, timestamp);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag is written only while it is still false, so later calls skip the write;
		// commit() stores it synchronously.
		boolean anflag = sp.getBoolean("AbsenceNotifyFlag", false);
		if (!anflag) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("AbsenceNotifyFlag", true);
			editor.commit();
		}
	}

	private static void showNotifyAbsence(Context context, Bitmap bitmap,
			String person, String timestamp) {
		// 通知領域を管理しているサービスの取得
		m_mng = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// どのActivtyへ遷移するかを宣言したIntent
		long unixtime = Long.parseLong(timestamp);
		Intent intent = new Intent(context, TopActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		// Builderの初期化 x 位置指定 x 情報(タイトル＆テキスト) x 時間 x 消去可否
		NotificationCompat.Builder builder;
		builder = new NotificationCompat.Builder(context);

		// タップされた時の動作の登録
		builder.setContentIntent(pendingIntent);
		// 一時表示
		String message = context.getString(R.string.notify_absence);
		builder.setTicker(message);

		// スモールアイコンの登録
		builder.setSmallIcon(R.drawable.app_icon);

		if (bitmap != null) {
			builder.setLargeIcon(bitmap);
		}

		// タイトル
		builder.setContentTitle(context.getString(R.string.app_name));

		// メッセージ内容
		builder.setContentText(person + "から" + message);

		// 一覧リストへの表示時間
		builder.setWhen(unixtime);

		// 消去するかの設定
		builder.setAutoCancel(true);

		builder.setDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);
		
		// 着信時刻を種にした通知ID
		Random rnd = new Random();
		// Seeding with the call time makes the ID deterministic: two notifications with the same
		// timestamp get the same ID, so the second replaces the first, while different call times
		// almost always give different IDs.
		rnd.setSeed(unixtime);
		int rndId = rnd.nextInt();
		Log.d("AbsenceNotify","notify_id : "+rndId);
		
		m_mng.notify(rndId, builder.getNotification());
	}
}
