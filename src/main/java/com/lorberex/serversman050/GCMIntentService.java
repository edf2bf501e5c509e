/*
 * Handles push messages by their type. Registration forwards the id to the handler held by
 * TopActivity. "calling" logs an analytics event and, when PhoneService is not running, opens a
 * transparent incoming-call activity. "absence" shows a missed-call notification and, unless
 * battery mode is on, stops NotifyService and schedules its restart five seconds later. "sync" is
 * accepted but does nothing.
 */
package com.lorberex.serversman050;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lorberex.serversman050.call.AbsenceNotify;
import com.lorberex.serversman050.call.TransparentArrive;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.List;

import phone.fb.PhoneService;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Compared with the class name of each running service; for a top-level class the canonical
	 * name matches getClassName.
	 */
	private static final String mServiceName = PhoneService.class
			.getCanonicalName();

	public GCMIntentService() {
		super("GCM_SENDER_ID");
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.w("GCMIntentService", "onRegistered : " + registrationId);

		sendMessage("id:" + registrationId); // Activityにメッセージ送信
	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
		Log.w("GCMIntentService", "onUnregistered : " + registrationId);

	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e("GCMIntentService", "error=" + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String type = intent.getStringExtra("type");
		Log.w("type:", type);

		if (type.equals("sync")) {

		} else if (type.equals("calling")) {
			
			FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
			HashMap<String,String> params = new HashMap<String,String>();
			//uniqidを取得
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String macaddress = sp.getString("macaddress",null);
			// The id comes from SPhoneApiInterface using the stored macaddress preference, which
			// is null when it was never saved.
			String unique_id = SPhoneApiInterface.createUniqueId(macaddress);
			
			params.put("uniqid",unique_id);
			params.put("datetime",intent.getStringExtra("datetime"));
			// The analytics session is opened and closed around this single event.
			FlurryAgent.logEvent("receivedNotify",params);
			FlurryAgent.onEndSession(this);
			
			callFire(context);

		} else if (type.equals("absence")) {
			//データを取得
			String phonenumber= intent.getStringExtra("phonenumber");
			// The timestamp arrives in seconds and is passed on as milliseconds in a string, e.g.
			// "1500" becomes "1500000"; a missing or non-numeric value makes parseLong throw
			// NumberFormatException.
			String timestamp = intent.getStringExtra("timestamp");
			//アブセンスコールの表示
			AbsenceNotify.displayNotify(this, phonenumber, Long.toString(Long.parseLong(timestamp) * 1000));
			//NotifyServiceの再起動
			restartNotifyService(context);
		}

	}
	
	/**
	 * NotifyServiceの再起動
	 * @param context
	 */
	private void restartNotifyService(Context context) {
		
		//Battery modeか取得する（Battery modeの時は再起動しない）
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Battery mode is read under a key taken from a string resource and defaults to off.
		boolean isBatteryZero = sp.getBoolean(this.getString(R.string.keyBatteryMode), false);
		
		if (!isBatteryZero) {
			// The service is stopped first so that the alarm set below starts a fresh instance.
			context.stopService(new Intent(context, NotifyService.class));
			
			alarmNext(context);
		}
	
	}

	/** 5秒後にNotifyServiceを起動する */
	private void alarmNext(Context context) {
		final String ACTION_START_KEEPALIVE = "action_start_keepalive";
		final int PENDINGINTENT_ID_RECONNECT = 0;
		Log.d("GCMBaseIntentService", "alarmNext called");
		Intent intent = new Intent(context, NotifyService.class);
		intent.setAction(ACTION_START_KEEPALIVE);
		long now = System.currentTimeMillis();
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeated
		// call replaces the pending alarm instead of adding another.
		PendingIntent alarmSender = PendingIntent.getService(context,
				PENDINGINTENT_ID_RECONNECT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC does not wake the device, so the start can be delayed until the device wakes.
		am.set(AlarmManager.RTC, now + 5000, alarmSender);
	}

	/**
	 * 着信すると実行される
	 */
	private void callFire(Context context) {

		//Serviceが動いていないときに処理する
		if (!isServiceRunning()) {
			Log.d("GCMIntentService", "Service Not Running");

			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			Intent intent = new Intent(this, TransparentArrive.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ISCALLING", true);
			this.startActivity(intent);

		} else {
			Log.d("GCMIntentService", "Appplication Running");
		}
	}

	// アプリケーションが起動しているかどうかチェック
	private boolean isAppRunning() {
		boolean isAppRunning = false;

		ActivityManager activityMng = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// 動いているアプリケーションのリスト
		List<ActivityManager.RunningAppProcessInfo> runningApp = activityMng
				.getRunningAppProcesses();
		List<ActivityManager.RunningTaskInfo> taskInfo = activityMng
				.getRunningTasks(runningApp.size());

		String packageName = getApplicationInfo().packageName;
		Log.d("GCMIntentService", "ServersMan@Phoneのパッケージ="
				+ packageName);

		for (ActivityManager.RunningTaskInfo task : taskInfo) {
			String runPackageName = task.topActivity.getPackageName();
			Log.d("GCMIntentService", "起動中アプリのパッケージ="
					+ runPackageName);
			if (runPackageName.equals(packageName)) {
				isAppRunning = true;
				break;
			}
		}

		return isAppRunning;
	}

	private void sendMessage(String str) {
		try {
			// The message is bound to TopActivity.gcmHandler; any exception, such as one from a
			// null handler, is swallowed.
			Message mes = Message.obtain(TopActivity.gcmHandler);
			Bundle data = mes.getData();
			data.putBoolean("GCM_Message", true);
			data.putString("receivedMessageString", str);
			TopActivity.gcmHandler.sendMessage(mes);
		} catch (Exception e) {

		}

	}

	public boolean isServiceRunning() {
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks every running service for the PhoneService class name.
		List<ActivityManager.RunningServiceInfo> services = am
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			String classname = service.service.getClassName();
			if (mServiceName.equals(classname))
				return true;
		}
		return false;
	}
}
