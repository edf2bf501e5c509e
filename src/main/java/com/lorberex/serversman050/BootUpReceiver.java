/*
 * Reacts to the boot broadcast by starting up to two services, each according to saved
 * preferences.
 */
package com.lorberex.serversman050;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import phone.fb.PhoneService;

public class BootUpReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
        // BOOT_COMPLETED'りゃ、サービス起動。
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // BOOT_COMPLETEイベント取得

            // [設定項目_自動起動]が設定されている場合のみサービスを起動する
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Auto start defaults to false, so PhoneService starts only when the setting was saved
            // as true; the "BOOT" extra is passed along with the start.
            boolean startFlag = sp.getBoolean(context.getString(R.string.keyAutoStart), false);
            if(startFlag){
            	// PhoneServieの起動
                Intent service_intent = new Intent(context, PhoneService.class);
                service_intent.putExtra("PHONE_BOOTSEQ", "BOOT");
                context.startService(service_intent);
            }
            
            // 通知サービスを立ち上げる(必要とするサーバーIPが設定されている かつ バッテリー最適化以外が設定されている)
            String elip = sp.getString(context.getString(R.string.keyELServerIP),null);
            // Battery mode defaults to true, so NotifyService starts only when a server IP is
            // saved and battery mode was stored as false.
            boolean isBatteryZero = sp.getBoolean(context.getString(R.string.keyBatteryMode),true);
            if( elip != null && !isBatteryZero){
                // 起動
                Intent notify_intent = new Intent(context,NotifyService.class );
        		context.startService( notify_intent);            	
            }
            
        }		
	}

}
