/*
 * Invisible activity that prepares for an incoming call and then closes at once. It resets the
 * lock state, sets the shared call helper to state 0, starts PhoneService if it is not already
 * running, and finishes without showing anything.
 */
package com.lorberex.serversman050.call;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import phone.fb.PhoneService;
import phone.fb.arrival.IncomingActivityHelper;
import phone.fb.arrival.LockManager;

public class TransparentArrive extends Activity {

	private static final String mServiceName = PhoneService.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ロック設定の初期化
		LockManager.getInstance(this).cleanup();
		LockManager.getInstance(this).unlock();

		IncomingActivityHelper app = IncomingActivityHelper.getInstance();
        app.setContext(this);
        app.setActivity(this);
		// State 0 is a value WindowChooser routes to TopActivity rather than DialingFragment.
		app.setState(0);

		if (!isServiceRunning()) {
			// サービスが起動していない場合は起動する
			Intent service_intent = new Intent(this, phone.fb.PhoneService.class);
			service_intent.putExtra("PHONE_BOOTSEQ", "PHONEBOOK");
			startService(service_intent);
		}
		// Finishes whether or not the service had to be started; startService runs asynchronously,
		// so there is no need to wait.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE keeps the list limit from hiding any service, and the match uses the
		// fully qualified class name.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			String classname = info.service.getClassName();
			if (mServiceName.equals(classname))
				return true;
		}
		return false;
	}
}
