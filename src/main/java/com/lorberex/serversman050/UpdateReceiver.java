/*
 * On a package-replaced broadcast, restarts the app's services according to stored flags and
 * clears the account when the stored address is the fixed one SignupFragment replaces.
 */
package com.lorberex.serversman050;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import phone.fb.PhoneService;

public class UpdateReceiver extends BroadcastReceiver {

	private String TAG = "UpdateReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "application update .....");
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
			//起動フラグをチェック
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// PhoneService starts only when auto-start was set; a missing flag counts as false.
			boolean startFlag = sp.getBoolean(context.getString(R.string.keyAutoStart), false);
			if (startFlag == true){
				Intent service_intent = new Intent(context,PhoneService.class);
				service_intent.putExtra("PHONE_BOOTSEQ", "BOOT");
				context.startService(service_intent);	
			}
			//通知サービスのフラグをチェック
			String elip = sp.getString(context.getString(R.string.keyELServerIP),null);
			// Battery mode defaults to true, so NotifyService starts only when it was explicitly
			// turned off and a server IP is stored.
			boolean isBatteryZero = sp.getBoolean(context.getString(R.string.keyBatteryMode),true);
			if (elip != null && isBatteryZero == false) {
				Intent notify_intent = new Intent(context,NotifyService.class);
				context.startService(notify_intent);
			}
			//macaddress が取れてない場合には再登録の必要があるかも
			//ですので登録のフラグを落として
			String macaddress = sp.getString("macaddress", null);
			if (macaddress != null){
				if (macaddress.equals("02:00:00:00:00:00")){
					SharedPreferences.Editor edit = sp.edit();
					// Putting null removes keyAccount, so SignupFragment.onResume finds no account
					// to prefill.
					edit.putString(context.getString(R.string.keyAccount), null);
					edit.commit();
					Log.d(TAG, "force re-entry !");
				}
			}
		}
	}

}
