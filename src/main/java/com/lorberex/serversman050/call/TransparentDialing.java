/*
 * Invisible activity that handles an outgoing-call request. It refuses while the device is already
 * in a call or ringing, reads the dialled number from the intent and normalises it. If
 * PhoneService is running it launches DialingFragment at once. Otherwise it shows a spinner while
 * a background thread starts the service and waits for registration; the thread reports through
 * mHandler, which either launches the dialer or shows an error. Every path ends in finish().
 */
package com.lorberex.serversman050.call;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lorberex.serversman050.R;

import java.util.List;

import phone.fb.JNILibrary;
import phone.fb.PhoneService;
import phone.fb.arrival.IncomingActivityHelper;

public class TransparentDialing extends Activity {

	/**
	 * For a top-level class the canonical name matches the form that getClassName() returns, so a
	 * plain string comparison is enough.
	 */
	private static final String mServiceName = PhoneService.class.getCanonicalName();
	private Context mContext;
	private ProgressDialog prog;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Toasts use the application context, which stays valid after this activity finishes.
		mContext = getApplicationContext();

		// 通話中か着信中のときは電話をかけられないようにする
		TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int state = telman.getCallState();
		// Only the device's own telephony call state is checked here.
		if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {

			// Toastでエラーメッセージ
			Toast toast = Toast
					.makeText(mContext, "通話中のため発信できません", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
			return;
		}

		// 発信先の電話番号を取得する
		Intent pintent = getIntent();
		String call_number = PhoneNumberUtils.getNumberFromIntent(pintent, this);
		// An intent that carries no number has nothing to dial.
		if (call_number == null) {
			finish();
			return;
		}
		final String number = trimPhoneNumber(call_number);

		IncomingActivityHelper app = IncomingActivityHelper.getInstance();
        app.setContext(this);
        app.setActivity(this);
		app.setState(0);

		if (!isServiceRunning()) {
			// 電話サービスが起動していない場合は起動する

			prog = new ProgressDialog(this);
			prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prog.setMessage("起動中です...");
			prog.show();
			PhoneServiceChecker psc = new PhoneServiceChecker();

			// The Handler is created on the main thread inside onCreate, so handleMessage runs on
			// the UI thread, where dismissing the dialog and starting an activity are allowed.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// プログレスダイアログを閉じる & ディスパッチャを閉じる
					Bundle bundle = msg.getData();
					boolean isInit = bundle.getBoolean("init");
					prog.dismiss();
					// Clearing prog stops onDestroy from dismissing the dialog a second time.
					prog = null;

					// 登録が完了していれば電話発信を行うActivityを起動する
					if (isInit) {
						launchDialingActivity(number);
					} else {
						Toast toast = Toast
								.makeText(mContext, R.string.errorUnregist, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					finish();
				}
			};
			// The thread starts once mHandler is assigned, as it may report at once.
			psc.start();
		} else {
			// サービス起動済の場合は電話発信を行うActivityを起動する
			launchDialingActivity(number);

			finish();
		}
		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is still showing if the activity is destroyed before the checker thread
		// reports.
		if (prog != null)
			prog.dismiss();
	}

	private void launchDialingActivity(String number) {

		// 3桁番号・特定の番号帯へは発信しない
		if (number.matches("^(186|184|)([0-9]{3})$") || number.matches("^(186|184|)(0037|0120|0570|0800)[0-9]*$")) {
			Toast toast = Toast
					.makeText(mContext, "この番号へは発信できません", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			Intent intent = new Intent(this, DialingFragment.class);
			intent.putExtra("TYPE", "dialing");
			// The number travels as a tel: URI, and the TYPE extra marks this launch as dialling.
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
		}
	}

	private String trimPhoneNumber(String number) {
		// Example: "+81-3 1234-5678" loses its hyphens and spaces to become "+81312345678", and
		// then "+" is replaced, giving "01081312345678".
		String ret = number
				.replace("-", "")
				.replace(" ", "")
				.replace("+", "010");

		return ret;
	}

	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			String classname = info.service.getClassName();
			if (mServiceName.equals(classname))
				return true;
		}
		return false;
	}

	/**
	 * Starts PhoneService and polls the registration flag once a second, for at most 20 counted
	 * attempts (about 20 seconds), then posts the outcome to mHandler whether registration
	 * succeeded or not.
	 */
	private class PhoneServiceChecker extends Thread {

		private int loop_counter = 0;
		private boolean isInit = false;
		private JNILibrary m_jni;

		PhoneServiceChecker() {
			m_jni = JNILibrary.getInstance();
		}

		@Override
		public void run() {
			Intent service_intent = new Intent(TransparentDialing.this, phone.fb.PhoneService.class);
			service_intent.putExtra("PHONE_BOOTSEQ", "PHONEBOOK");
			startService(service_intent);

			while (loop_counter < 20) {
				// getRegister reads the static flag set through JNILibrary.setRegister, so
				// registration completed elsewhere is seen here.
				if (!m_jni.getRegister()) {
					Log.d("TransparentDialing", "try REGISTER..");
					try {
						Thread.sleep(1000);
						loop_counter++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Log.d("TransparentDialing", "REGISTER complete.");
					isInit = true;
					break;
				}
			}

			Message msg = new Message();
			Bundle bundle = msg.getData();
			bundle.putBoolean("init", isInit);
			// A bundle boolean "init" of false means the polling timed out without registering.
			mHandler.sendMessage(msg);
		}

	}
}
