/*
 * Hosts the app's main sliding-menu screen and drives its startup chain: onCreate picks a signup
 * or history fragment, creates the handlers and a close-system-dialogs receiver, and, when an
 * account already exists, starts a SIM-number check thread. The SIM result reaches
 * simCheckHandler, which calls initializeNetwork; that starts a settings-fetch thread whose result
 * goes to settingHandler, which then starts PhoneService and, when requested, a full call-history
 * sync thread. Worker threads share state through the default SharedPreferences, the static ctx
 * and the handlers built on the main thread, and they report back with Message bundles holding a
 * "message" string. Push registration runs on its own thread through GCMRegistrar and a form POST,
 * and onDestroy stops services depending on the auto-start and battery-mode preferences.
 */
package com.lorberex.serversman050;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.lorberex.serversman050.call.DialingFragment;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import phone.fb.Mode;
import phone.fb.PhoneService;
import phone.fb.arrival.IncomingActivityHelper;
import phone.fb.history.CallHistoryItem;
import phone.fb.history.CallHistoryManager;
import phone.fb.history.HistoryMaker;

/**
 * Implements the preference-attached callback only to log it; getSlidingMenu, toggle and the
 * behind view come from BaseSherlockActivity.
 */
public class TopActivity extends BaseSherlockActivity implements PreferenceListFragment.OnPreferenceAttachedListener{

	/**
	 * Fragment currently in the content frame; every switchContent variant overwrites it, and a
	 * new activity instance starts with it unset.
	 */
	Fragment mContent;

	/**
	 * Fully qualified PhoneService class name, compared in isServiceRunning against each running
	 * service's class name.
	 */
	private static final String mServiceName = PhoneService.class.getCanonicalName();

	/**
	 * 1 while the signup fragment is shown, else 0; while it is 1 the menu key and the home/up
	 * item do not open the sliding menu, and switchContentNoStack resets it to 0.
	 */
	private int launch_signup = 0;

	private boolean USE_STRICT_MODE = false;		//StrictModeを有効にするかどうか

	/**
	 * Application context stored statically in onCreate so worker threads and handlers can read
	 * preferences and send broadcasts.
	 */
	static Context ctx;

	/**
	 * Created in onCreate; the static stopPhoneService posts to it to finish this activity, so
	 * that call needs an instance to have been created first.
	 */
	public static Handler finishHandler;

	static Handler mH;


	/**
	 * Receives the outcome of NetCodeForCheckSIM on the main thread; handleMessage reads the
	 * bundle's message key.
	 */
	private static Handler simCheckHandler;
	/**
	 * Assigned in initializeNetwork and messaged by NetCodeForGetSetting and reSyncRecords; it
	 * stays null until initializeNetwork has run.
	 */
	private Handler settingHandler;

	/**
	 * Read from the macaddress preference in initializeNetwork and gcmHandler;
	 * NetCodeForGetSetting reads this field at the moment it runs.
	 */
	private String macaddress;

	/**
	 * Spinner shared by the settings fetch and the history sync; settingHandler and
	 * NetCodeForSyncRecords dismiss whichever instance the field holds.
	 */
	private ProgressDialog prog;

	/**
	 * Logo, title and delay in milliseconds passed to the first switchContent call in onCreate.
	 */
	private int mTitle, mIcon, mWaittime;

	/**
	 * Receiver for close-system-dialogs broadcasts, registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private HomeButtonHandler mHomeHandler;
	/**
	 * Lets other code trigger push registration; each message reads current preferences and starts
	 * a NetCodeForGCM thread.
	 */
	public static Handler gcmHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// USE_STRICT_MODE is initialised to false and not changed in this class, so this branch
		// runs only if that initialiser is edited.
		if(USE_STRICT_MODE){
			StrictMode.enableDefaults();
		}

		super.onCreate(savedInstanceState);

		// Starts the analytics session that onDestroy ends with onEndSession.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("LaunchApplication");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Clears the auto-start flag on every creation, so HomeButtonHandler and onDestroy, which
		// both read it, see it off unless something sets it again later.
		uncheckAutoStartMode();
		if (mContent == null) {
			Intent pintent = getIntent();
			// The number lookup's result is unused and both the normal and exception paths choose
			// HistoryFragment, so any launch intent leads to history unless the account check
			// below overrides it.
			if(pintent != null ){
				try {
					PhoneNumberUtils.getNumberFromIntent(pintent, this);
					mContent = new HistoryFragment();
				} catch (Exception e) {
					mContent = new HistoryFragment();						
				}
			}

			mTitle = R.string.title_activity_phone;
			mIcon = R.drawable.app_icon;
			mWaittime = 50;
		} 
		// With no stored account the signup fragment replaces history, the sliding menu is locked,
		// and syncExec is set so the first successful settings fetch after signup triggers a full
		// history sync.
		String account = sp.getString(getString(R.string.keyAccount), null);
		if(account == null){
			mContent = new SignupFragment();						
			mTitle = R.string.title_activity_account;
			mIcon = R.drawable.app_icon;
			mWaittime = 50;
			launch_signup = 1;
			getSlidingMenu().setSlidingEnabled(false);

			Editor edit = sp.edit();
			edit.putBoolean("syncExec", true);
			edit.commit();

		}else{
			launch_signup = 0;
			getSlidingMenu().setSlidingEnabled(true);
		}

		// ctx is set before any handler or thread created below reads it.
		ctx = getApplicationContext();

		// Panning instead of resizing keeps the content frame's size fixed when the soft keyboard
		// opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		ActionBar ab = getSupportActionBar();		
		ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO|ActionBar.DISPLAY_SHOW_HOME
				|ActionBar.DISPLAY_HOME_AS_UP);

		// set the Above View
		setContentView(R.layout.content_frame);

		// set the Behind View
		switchContent(mContent,mIcon,mTitle,mWaittime);
		// The behind view is the sliding menu; its list fragment is added once without
		// addToBackStack, so the back stack holds only content fragments, which dispatchKeyEvent
		// relies on when it counts entries.
		setBehindContentView(R.layout.frame);
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		t.add(R.id.frame, new SampleListFragment());
		t.commit();
		// Registers this activity with the incoming-call helper singleton and resets its state to
		// 0, the value HomeButtonHandler requires before finishing; onRestart reacts only to
		// states 1, 2 and 3.
		IncomingActivityHelper app = IncomingActivityHelper.getInstance();
		app.setContext(this);
		app.setActivity(this);
		app.setState(0);

		// Runs on the main thread: success and telnumerror both continue to
		// initializeNetwork(true), while simerror shows a toast and finishes the activity. The
		// message string must be present, since equals is called on it directly.
		simCheckHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				String message = msg.getData().getString("message");
				if(message.equals("success")){
					initializeNetwork(true);
				}else if(message.equals("simerror")){
					Toast toast = Toast.makeText(ctx, "ServersMan SIMをお使いの場合にのみ\nご利用になれます。", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();	

					// Finishing 2000 ms later leaves the short toast on screen for that time
					// before the activity closes.
					simCheckHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							finish();
						}
					},2000);

				}else if(message.equals("telnumerror")){
					//電話番号が取得できない場合もそのまま進める
					initializeNetwork(true);		
				}
			}
		};

		// Any message finishes the activity; its what value is ignored.
		finishHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				finish();
			}
		};

		// Reads preferences afresh on each message, so a battery-mode or account change made since
		// startup is used for the registration.
		gcmHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
				macaddress = sp.getString("macaddress", null);
				String accountname = sp.getString(getString(R.string.keyCCAccount), null);
				boolean isBatteryZero = sp.getBoolean(getString(R.string.keyBatteryMode), true);

				NetCodeForGCM netcodeForGCM = new NetCodeForGCM(accountname,macaddress,isBatteryZero);
				netcodeForGCM.start();
			}
		};

		// ACTION_CLOSE_SYSTEM_DIALOGS is sent by the system when system dialogs are dismissed,
		// including on a home key press, which is how HomeButtonHandler learns the user is
		// leaving.
		mHomeHandler = new HomeButtonHandler();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeHandler, iFilter);

		// The SIM check, and through it the whole network setup, starts only when an account
		// already exists; during signup nothing network-related starts here.
		if(launch_signup==0){
			//通話回線ログイン済みの場合
			NetCodeForCheckSIM checksim = new NetCodeForCheckSIM();
			checksim.start();
		}

		//履歴の最終挿入時刻が未保存なら現在時刻を保存する
		String lasttime = sp.getString("LastInsertTime", null);
		// Seeds LastInsertTime once, so the missed-call fetch in NetCodeForGetSetting always has a
		// start time after the first launch.
		if(lasttime == null){
			SPhoneApiInterface.saveCurrentTime(this.ctx, new Date());
		}
	}

	/**
	 * Inner, non-static receiver so it can call the activity's hasWindowFocus and finish; it is
	 * registered dynamically in onCreate.
	 */
	public class HomeButtonHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			LogUtil.d("TopActivity", "----- receive home button push event ----");
			IncomingActivityHelper helper = IncomingActivityHelper.getInstance();
			int state = helper.getState();
			LogUtil.d("TopActivity","user leave window.. :" + state);
			SharedPreferences sp =
					PreferenceManager.getDefaultSharedPreferences(ctx);
			boolean startFlag = sp.getBoolean(context.getString(R.string.keyAutoStart), false);
			// All three must hold: helper state 0, this window focused, auto-start off; for
			// example with auto-start on the activity is never finished here.
			if(state == 0 && hasWindowFocus() == true && startFlag == false){
				finish();
			}
		}

	}

	/**
	 * Reads the same flag in the same private preferences file as showInstructionDialog, so once
	 * that dialog has appeared this launch is skipped as well.
	 */
	private void showInstruction(){
		// The flag is set only when the dialog in showInstructionDialog is shown, so that guide
		// appears once.
		boolean upd_inst_display = getSharedPreferences("com.lorberex.serversman050.update", MODE_PRIVATE).getBoolean("upd_inst_display", false);
		if(upd_inst_display == false){
			Intent updint = new Intent(this,InstructionActivity.class);
			startActivity(updint);
		}
	}

	/**
	 * Shows a full-window image dialog only while upd_inst_display is false; the flag is written
	 * in onShow, so it is stored only once the dialog has actually appeared, and any touch on the
	 * image dismisses it.
	 */
	private void showInstructionDialog(){
		boolean upd_inst_display = getSharedPreferences("com.lorberex.serversman050.update", MODE_PRIVATE).getBoolean("upd_inst_display", false);
		if(upd_inst_display == false){
			ImageView iv = new ImageView(this);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.svm050vup_inst));
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setAdjustViewBounds(true);
			final Dialog dialog = new Dialog(this);
			iv.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					dialog.dismiss();
					// Returning false leaves the touch unconsumed; the dismissal has already been
					// requested.
					return false;
				}
			});
			// requestFeature has to be called before setContentView, otherwise Android throws.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(iv);
			dialog.setOnShowListener(new OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					SharedPreferences pref = getSharedPreferences("com.lorberex.serversman050.update", MODE_PRIVATE);
					Editor edit = pref.edit();
					edit.putBoolean("upd_inst_display", true);
					edit.commit();
				}
			});
			dialog.show();

		}
	}

	/**
	 * Commits only when the flag is set, so no write happens when it is already false.
	 */
	private void uncheckAutoStartMode(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean mode = sp.getBoolean(getString(R.string.keyAutoStart), false);
		if(mode){
			Editor edit = sp.edit();
			edit.putBoolean(getString(R.string.keyAutoStart), false);
			edit.commit();
		}
	}

	/**
	 * Starts NotifyService; initializeNetwork calls this only when battery-zero mode is off, and
	 * onDestroy stops the service only when that mode is on.
	 */
	public void startNotifyService(){
		Intent intent = new Intent(this,NotifyService.class);
		this.startService(intent);
	}

	/*
	 * 各種ネットワークを利用するための初期準備を行う
	 * 主にデータの受信処理
	 */
	public void initializeNetwork(boolean getconfig){

		// Order of work: build settingHandler, then either fetch settings on a thread (getconfig
		// true) or start PhoneService directly, then reconcile the push mode and start push
		// registration. Unset preferences make isBatteryZero true and isSyncRecords false.
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(ctx);
		macaddress = sp.getString("macaddress", null);
		final boolean isBatteryZero = sp.getBoolean(getString(R.string.keyBatteryMode), true);
		final boolean isSyncRecords = sp.getBoolean("syncExec", false);

		prog = new ProgressDialog(this);
		prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		

		// Handles the settings thread result on the main thread: it dismisses the spinner, then on
		// success starts NotifyService when battery-zero is off, starts PhoneService if not
		// running, and when syncExec is true reuses the spinner for a history sync; any other or
		// missing message shows a network-error toast.
		settingHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				final String message = msg.getData().getString("message");

				prog.dismiss();
				// A null message, as left by a null settings response or a JSON error, falls to
				// the error branch.
				if(message !=null && message.equals("success")){
					if(isBatteryZero == false){
						//すぐに、NotifyServiceを起動する
						startNotifyService();
					}					
					// Checking first means PhoneService receives the TOP boot extra only when it
					// is not already running.
					if(isServiceRunning()==false){
						Intent service_intent = new Intent(TopActivity.this, PhoneService.class);
						service_intent.putExtra("PHONE_BOOTSEQ", "TOP");
						startService(service_intent);
					}

					//履歴の再取得
					if(isSyncRecords == true){
						
						// NetCodeForSyncRecords dismisses this spinner when it finishes, whatever
						// the outcome.
						prog.setMessage("通話履歴の取得中です...");
						prog.show();

						NetCodeForSyncRecords synrec = new NetCodeForSyncRecords();
						synrec.start();						
					}

				}else{
					//ネットワークエラー
					Toast toast = Toast.makeText(ctx, "ネットワークエラーにより起動できません", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
			}
		};

		//getconfig指定時のみ接続設定情報を取得する
		if(getconfig==true){

			// When getconfig is true this new dialog replaces the one built above, so
			// settingHandler and the sync thread later dismiss and reuse this instance.
			prog = new ProgressDialog(this);
			prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
			prog.setMessage("設定情報を取得中です...");
			prog.show();

			// The thread ends by messaging settingHandler, which is assigned above, so the handler
			// exists before start().
			NetCodeForGetSetting netcodeForGetSetting = new NetCodeForGetSetting();
			netcodeForGetSetting.start();				
		}else{

			// Without a config fetch settingHandler is never messaged, so no history sync runs on
			// this path.
			if(isServiceRunning()==false){
				Intent service_intent = new Intent(this, PhoneService.class);
				service_intent.putExtra("PHONE_BOOTSEQ", "TOP");
				startService(service_intent);
			}
		}

		//ジェネリックからGCMへ移行したユーザをGCMへ
		//もしくはその逆のケースを考慮する
		if(isGeneric() == false && isBatteryZero == false){
			// Stored generic flag off while battery-zero is off: clearing the on-server flag makes
			// registToGCM post again, this time with type generic.
			LogUtil.d("TopActivity","migration for generic notify system.");
			GCMRegistrar.setRegisteredOnServer(ctx, false);
		}else if(isGeneric() == true && isBatteryZero == true){
			// Stored generic flag on while battery-zero is on: cleared so the next post uses type
			// gcm.
			LogUtil.d("TopActivity","migration for GCM notify system.");
			GCMRegistrar.setRegisteredOnServer(ctx, false);
		}

		String accountname = sp.getString(getString(R.string.keyCCAccount), null);

		// Push registration starts here on every call, in parallel with the settings thread, using
		// the macaddress read above.
		NetCodeForGCM netcodeForGCM = new NetCodeForGCM(accountname,macaddress,isBatteryZero);
		netcodeForGCM.start();

		ConnectivityManager conn = (ConnectivityManager)getSystemService(Service.CONNECTIVITY_SERVICE);
		// getBackgroundDataSetting is deprecated and reports true on newer Android versions; when
		// it is false the toast warns that battery-zero incoming calls cannot arrive.
		if(!conn.getBackgroundDataSetting()){
			Toast toast = Toast.makeText(ctx, "バックグラウンドデータが利用できないため、消費電力ゼロモードでの着信はできません。", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onDestroy(){
		
		// PhoneService is stopped unless auto-start is set; NotifyService is stopped only in
		// battery-zero mode (default true), so with that mode off it keeps running after the
		// activity ends.
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean isAutoStart = sp.getBoolean(this.getString(R.string.keyAutoStart), false);
		if(isAutoStart == false){
			Intent intent = new Intent(this,PhoneService.class);
			this.stopService(intent);				
		}

		boolean isBatteryZero = sp.getBoolean(this.getString(R.string.keyBatteryMode), true);
		if(isBatteryZero){
			Intent notifyintent = new Intent(this,NotifyService.class);
			this.stopService(notifyintent);
		}

		// Paired with registerReceiver in onCreate; unregistering a receiver that was never
		// registered throws, so this relies on onCreate having got that far.
		this.unregisterReceiver(mHomeHandler);

		FlurryAgent.onEndSession(this);

		System.gc();
		super.onDestroy();
	}

	@Override
	public void onRestart(){
		super.onRestart();
		IncomingActivityHelper helper = IncomingActivityHelper.getInstance();
		int state = helper.getState();
		switch(state){
		case 1:
		case 2:
		case 3:
			Intent intent = new Intent(this, DialingFragment.class);
			this.startActivity(intent);
			break;
		}
	}

	/**
	 * Replaces the content and adds the transaction to the back stack so back restores the
	 * previous fragment; the menu closes at once rather than after a delay.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.content_frame, fragment)
		.addToBackStack(null)
		.commit();
		getSlidingMenu().showContent();
	}

	/**
	 * Like switchContent(Fragment) but also updates the action bar: icon -1 keeps the current
	 * logo, title -1 hides the title, and the menu closes after waitTime ms, e.g. 50 ms on first
	 * launch.
	 */
	public void switchContent(Fragment fragment, int icon, int title, int waitTime) {

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		if(icon != -1){
			ab.setLogo(icon);
		}
		if(title == -1){
			ab.setDisplayShowTitleEnabled(false);
		}else{
			ab.setTitle(title);
		}

		mContent = fragment;
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.content_frame, fragment)
		.addToBackStack(null)
		.commit();

		// new Handler() binds to the calling thread's looper, so this method has to be called on
		// the main thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}

		},waitTime);
	}

	/**
	 * Same as the four-argument switchContent but without the back stack, so back does not return
	 * to the replaced fragment; it also unlocks the sliding menu and sets launch_signup to 0,
	 * ending signup mode.
	 */
	public void switchContentNoStack(Fragment fragment, int icon, int title, int waitTime) {

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		if(icon != -1){
			ab.setLogo(icon);
		}
		if(title == -1){
			ab.setDisplayShowTitleEnabled(false);
		}else{
			ab.setTitle(title);
		}

		mContent = fragment;
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.content_frame, fragment)
		.commit();

		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}

		},waitTime);

		getSlidingMenu().setSlidingEnabled(true);
		launch_signup = 0;
	}

	/**
	 * Copies a raw resource into the app's private files directory in 4 KB chunks, replacing any
	 * existing file of that name; any exception closes whichever streams were opened and is
	 * swallowed.
	 */
	public void copyRawFile(Context context, int resId, String copyTo) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getResources().openRawResource(resId);
			out = context.openFileOutput(copyTo, MODE_PRIVATE);
			byte[] buff = new byte[1024 * 4];
			int read = 0;
			while ((read = in.read(buff)) >= 0) {
				out.write(buff, 0, read);
			}
			out.flush();
			out.close();
			in.close();
		} catch (Exception e) {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Runs off the main thread because isValidSIM contacts the server; it sends one message to
	 * simCheckHandler carrying success, simerror or telnumerror.
	 */
	private class NetCodeForCheckSIM extends Thread{
		@Override
		public void run(){
			Message message = new Message();
			Bundle bundle = message.getData();
			TelephonyManager telman = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
			// Only a null number leads to telnumerror; an empty string goes on to the comparison
			// and server check like any other value.
			String number = telman.getLine1Number();

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			String saved_number = sp.getString(getString(R.string.keySIMNumber), null);
			boolean result = false;

			if(number!=null){
				//先に設定番号と比べて、異なる場合だけサーバにあたる
				if(number.equals(saved_number) == false){
					//server api
					result = SPhoneApiInterface.isValidSIM(number);
					// A valid number is saved, so the next launch with the same SIM skips the
					// server; an invalid one is not saved and is checked again on each launch.
					if(result == true){
						Editor edit = sp.edit();
						edit.putString(getString(R.string.keySIMNumber), number);
						edit.commit(); 
						bundle.putString("message", "success");
					}else{
						bundle.putString("message", "simerror");			
					}
				}else{
					bundle.putString("message", "success");
				}
			}else{
				bundle.putString("message", "telnumerror");
			}
			simCheckHandler.sendMessage(message);
		}
	}

	private class NetCodeForCheckSIMDummy extends Thread{
		@Override
		public void run(){
			Message message = new Message();
			Bundle bundle = message.getData();
			bundle.putString("message", "success");
			simCheckHandler.sendMessage(message);
		}
	}

	/**
	 * Copies the ring sounds, fetches connection settings into preferences, pulls missed calls
	 * when flagged, refreshes the free-number list at most every fifteen days, and then reports to
	 * settingHandler. Only the settings step decides the reported message; failures in the later
	 * steps are swallowed.
	 */
	private class NetCodeForGetSetting extends Thread{

		public NetCodeForGetSetting(){

		}

		@Override
		public void run(){

			//呼出音、通話開始音のコピー
			copyRawFile(ctx,R.raw.ringback,"ringback.wav");
			copyRawFile(ctx,R.raw.callstart,"callstart.wav");

			//UAと認証ユーザの指定
			SharedPreferences sp =
					PreferenceManager.getDefaultSharedPreferences(ctx);
			String username = sp.getString(getString(R.string.keyCCAccount), null);
			String password = sp.getString(getString(R.string.keyCCPassword), null);

			Message message = new Message();
			Bundle bundle = message.getData();

			JSONObject settingObj = SPhoneApiInterface.getSetting(username,password,macaddress,"ppp");

			// A null response leaves the bundle without a message, which settingHandler treats as
			// an error, while the later steps still run.
			if(settingObj == null){
			}else{
				try {
					JSONObject statusObj = settingObj.getJSONObject("status");
					String code = statusObj.getString("statusCode");
					String result = settingObj.getString("resultCode");
					// Only statusCode 200 stores settings and reports success; every 500, 400, 403
					// or other code reports error whatever the resultCode, so those branches
					// differ only in the path taken.
					if(code.equals("200")){
						//成功
						Editor edit = sp.edit();
						// Each getString or getInt throws JSONException when its key is missing,
						// which skips the commit below, so the fetched settings are stored all
						// together or not at all and the message stays unset.
						edit.putString(getString(R.string.keyDisplayName), settingObj.getString("number"));
						edit.putString(getString(R.string.keyUserName), settingObj.getString("number"));
						edit.putString(getString(R.string.keyRemoteUA), settingObj.getString("sipserverAddress"));
						edit.putString(getString(R.string.keyAccount), settingObj.getString("elaccount"));
						edit.putString(getString(R.string.keyPassword), settingObj.getString("elpassword"));
						edit.putString(getString(R.string.keyBroker), settingObj.getString("broker"));
						edit.putString(getString(R.string.keyELServerIP), settingObj.getString("ppp"));
						edit.putString(getString(R.string.keyELServerPORT), settingObj.getString("pppPort"));
						// The unique id is derived from macaddress through the same
						// SPhoneApiInterface helper that registToGCM uses.
						edit.putString(getString(R.string.keyUniqueID), SPhoneApiInterface.createUniqueId(macaddress));

						edit.putInt(getString(R.string.keyRemoteUAPort), settingObj.getInt("sipserverPort"));

						edit.putString(getString(R.string.keyAuthcode), settingObj.getString("authcode"));

						String sipaccount = settingObj.getString("sipaccount");
						// Splits at the first @; e.g. 1234@host gives user 1234 and domain host,
						// while no @ or a leading @ (index below 1) keeps the whole string as the
						// user with an empty domain.
						int atmarkIdx = sipaccount.indexOf("@");
						String sipusername = null;
						String sipdomain = null;
						if(atmarkIdx < 1){
							sipusername = sipaccount;
							sipdomain = "";
						}else{
							sipusername = sipaccount.substring(0, atmarkIdx);
							sipdomain = sipaccount.substring(atmarkIdx+1);
						}

						// The codec is set to 1 only when no value exists, so an earlier choice
						// survives later fetches.
						String codec = sp.getString(getString(R.string.keyCodec), null);
						if(codec == null){
							edit.putString(getString(R.string.keyCodec), "1");
						}

						edit.putString(getString(R.string.keySipUsername), sipusername);
						edit.putString(getString(R.string.keySipDomain), sipdomain);								
						edit.putString(getString(R.string.keySipPassword), settingObj.getString("sippassword"));
						edit.commit(); 

						bundle.putString("message", "success");

					}else if(code.equals("500")){
						//サーバエラー
						if(result.equals("223")){
							bundle.putString("message", "error");
						}else if(result.equals("222")){
							bundle.putString("message", "error");								
						}else if(result.equals("221")){
							bundle.putString("message", "error");								
						}else if(result.equals("218")){
							bundle.putString("message", "error");								
						}else if(result.equals("217")){
							bundle.putString("message", "error");								
						}else{
							bundle.putString("message", "error");								
						}
					}else if(code.equals("400")){
						//クライアントエラー
						if(result.equals("201")){
							bundle.putString("message", "error");
						}else if(result.equals("202")){
							bundle.putString("message", "error");								
						}else {
							bundle.putString("message", "error");
						}								
					}else if(code.equals("403")){
						bundle.putString("message", "error");
					}else{
						bundle.putString("message", "error");
					}
				} catch (JSONException e) {
				}
			}

			//不在着信通知フラグが立っていれば、不在着信の履歴を取得して挿入する
			boolean abflag = sp.getBoolean("AbsenceNotifyFlag", false);
			// AbsenceNotifyFlag is read after the settings commit, so the authcode and user name
			// used here can be the ones just fetched.
			if(abflag == true){
				String authcode = sp.getString(getString(R.string.keyAuthcode), null);
				String phonenumber = sp.getString(getString(R.string.keyUserName), null);
				String lasttime = sp.getString("LastInsertTime", null);					
				// The 20 is passed with the last insert time; a null response (no server) is
				// caught below like bad JSON, so the setting result is still reported.
				JSONObject resp = SPhoneApiInterface.getRecords(authcode,20,phonenumber,lasttime);
				try {
					JSONObject statusObj = resp.getJSONObject("status");
					String code = statusObj.getString("statusCode");
					// The flag is cleared only on a 200 status, so a failed fetch is tried again
					// on the next settings run.
					if(code.equals("200")){
						//不在を振り分ける
						Editor editor = sp.edit();
						editor.putBoolean("AbsenceNotifyFlag", false);
						editor.commit();

						HistoryMaker maker = HistoryMaker.getInstance(ctx);
						// starttime is parsed as fourteen digits of year, month, day, hour, minute
						// and second in the device's default time zone.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						JSONArray jarr = resp.getJSONArray("records");
						int len = jarr.length();
						for(int i = 0; i < len; i++){
							JSONObject jobj = jarr.getJSONObject(i);
							String from = jobj.getString("callerNumber");
							String time = jobj.getString("starttime");
							// Each record has its own try, so a bad time or item skips only that
							// record; the item is marked missed with length 0, then
							// insertItem(from, true) adds a separate missed-call entry.
							try {
								Date eventtime = sdf.parse(time);
								CallHistoryItem item = (CallHistoryItem)maker.createItemDate(from, Mode.ARRIVAL, eventtime.getTime());
								item.setIsAbsence(true);
								item.setLengthSecond(0);
								maker.updateItem(item);									
								//新しい不在着信を作成する
								maker.insertItem(from, true);
							} catch (Exception e) {
							}						
						}

						//アクティビティがVISIBLEであれば、画面の再描画を行う
						Intent intent = new Intent();
						// The refresh broadcast goes out only after a 200 status, once every
						// record has been processed.
						intent.setAction("com.lorberex.SCREEN_REFRESH");
						ctx.sendBroadcast(intent);
					}
				} catch (Exception e) {
				}
			}

			//フリーナンバーの一覧取得

			long lastaccess = sp.getLong("FreeNumberAccessTime", 0L);
			// 1296000000 ms is 15 days (15 × 86400 × 1000); within that window after a successful
			// fetch the stored list is only re-announced by broadcast, with no server call.
			long nowlong = new Date().getTime();
			//十五日
			long halfmonthlater = lastaccess+1296000000L;

			// A stored value of 0 means no successful fetch yet, which always leads to a fetch.
			if(lastaccess !=0L && nowlong <= halfmonthlater){
				//アクセス済み
				//フリー番号リストを画面に送信する;
				Intent intent = new Intent();
				intent.setAction("com.lorberex.FREE_NUMBER");
				ctx.sendBroadcast(intent);
			}else{
				//未アクセス
				LogUtil.d("TopActivity","GET new freenumber");
				JSONObject resp = SPhoneApiInterface.getFreeNumber(sp.getString(getString(R.string.keyAuthcode), null));
				try {
					JSONObject statusObj = resp.getJSONObject("status");
					String code = statusObj.getString("statusCode");
					if(code.equals("200")){
						// The access time is stored only on a 200 status, so a failed fetch is
						// retried on the next run.
						Editor ed = sp.edit();
						ed.putLong("FreeNumberAccessTime", nowlong);
						ed.commit();

						//フリー番号リストを画面に送信する;
						JSONArray jarr = resp.getJSONArray("numbers");
						Editor edit = sp.edit();
						edit.putString("FreeNumberList", jarr.toString());
						edit.commit();

						Intent intent = new Intent();
						intent.setAction("com.lorberex.FREE_NUMBER");
						ctx.sendBroadcast(intent);
					}
				} catch (Exception e) {
				}
			}
			// Sent last, after the history and free-number steps, so the spinner stays up until
			// all of them have finished.
			settingHandler.sendMessage(message);
		}
	}	

	/**
	 * Downloads the full call history and rebuilds entries: connected decides missed or answered,
	 * and the call length is endtime minus starttime in seconds.
	 */
	private class NetCodeForSyncRecords extends Thread{

		@Override
		public void run(){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			String authcode = sp.getString(getString(R.string.keyAuthcode), null);
			String phonenumber = sp.getString(getString(R.string.keyUserName), null);
			JSONObject resp = SPhoneApiInterface.getAllRecords(authcode, phonenumber);
			try {
				JSONObject statusObj = resp.getJSONObject("status");
				String code = statusObj.getString("statusCode");
				if(code.equals("200")){


					// syncExec is cleared before the records are processed, so an error inside the
					// loop does not cause another full sync on the next start.
					Editor edit = sp.edit();
					edit.putBoolean("syncExec", false);
					edit.commit();

					HistoryMaker maker = HistoryMaker.getInstance(ctx);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					JSONArray jarr = resp.getJSONArray("records");
					int len = jarr.length();
					for(int i = 0; i < len; i++){
						JSONObject jobj = jarr.getJSONObject(i);
						String from = jobj.getString("callerNumber");
						String to= jobj.getString("calleeNumber");
						String time = jobj.getString("starttime");
						String etime = jobj.getString("endtime");
						String connected = jobj.getString("connected");
						Log.d("TopActivity","from:"+from+" to:"+to+" time:"+time+" etime:"+etime+" connected:"+connected);
						try {
							Date eventtime = sdf.parse(time);
							CallHistoryItem item = null;
							String targetNumber = null;
							// Direction comes from comparing the caller with keyUserName; e.g.
							// with own number 111, a record from 111 to 222 becomes an outgoing
							// call to 222, and one from 333 to 111 an incoming call from 333.
							if(from.equals(phonenumber)){
								//自分は発信者
								item = (CallHistoryItem)maker.createItemDate(to, Mode.DIAL, eventtime.getTime());
								targetNumber = to;
							}else{
								item = (CallHistoryItem)maker.createItemDate(from, Mode.ARRIVAL, eventtime.getTime());	
								targetNumber = from;
							}
							if(item != null){
								if(connected.equals("true")){
									item.setIsAbsence(false);
								}else{
									item.setIsAbsence(true);
								}
								//通話時間（秒）
								long startTime = eventtime.getTime() / 1000;
								long endTime = sdf.parse(etime).getTime() / 1000;
								item.setLengthSecond((int)(endTime - startTime));
								Log.d("TopActivity","SEC="+(endTime - startTime));
								maker.updateItem(item);
								// insertItem's flag is true for missed calls, matching the absence
								// flag set on the item above.
								if(connected.equals("true")){
									maker.insertItem(targetNumber,false);
								}else{
									//不在着信を作成
									maker.insertItem(targetNumber,true);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					//アクティビティがVISIBLEであれば、画面の再描画を行う

					Intent intent = new Intent();
					intent.setAction("com.lorberex.SCREEN_REFRESH");
					ctx.sendBroadcast(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The spinner is dismissed from this worker thread on every path, including a non-200
			// status and no response at all.
			prog.dismiss();
		}
	}

	/*
	 * 
	 * GoogleCloudMesssageに関連した処理
	 * 
	 */
	private class NetCodeForGCM extends Thread{

		/**
		 * Copies of the registration inputs taken in the constructor, so the thread uses the
		 * values captured at creation.
		 */
		private String accountname;
		private String macaddress;
		private boolean isBatteryZero;

		public NetCodeForGCM(String accountname,String macaddress,boolean isBatteryZero){
			this.accountname = accountname;
			this.macaddress = macaddress;
			this.isBatteryZero = isBatteryZero;
		}

		@Override
		public void run(){
			registToGCM(accountname,macaddress,isBatteryZero);
		}
	}	


	/*
	 * GCMに登録してから、通知サーバへ登録IDをポストする
	 */
	public void registToGCM(String accountname,String macaddress,boolean isBatteryZero){
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest permissions was properly set
		GCMRegistrar.checkManifest(this);

		// Get GCM registration id 
		final String regId = GCMRegistrar.getRegistrationId(this);

		// Check if regid already presents
		if (regId.equals("")) {		

			// Register with GCM
			LogUtil.d("TopActivity","GCM Not registered. try to regist.");
			// register is asynchronous; once an id has been stored, the server post happens on a
			// later call to this method.
			GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
		}else if(GCMRegistrar.isRegisteredOnServer(this) == false){
			LogUtil.d("TopActivity","GCM already registered to Google. try to regist fb notify system.");
			String unique_id = SPhoneApiInterface.createUniqueId(macaddress);
			String type = "generic";
			if(isBatteryZero){
				type = "gcm";
			}				
			String response = doRegister(accountname,type,regId,unique_id);
			if(response != null){
				LogUtil.d("TopActivity","success to Regist fb notify system.");
				// setGeneric records which type was posted; initializeNetwork compares it with the
				// battery mode to decide whether to clear the server flag.
				GCMRegistrar.setRegisteredOnServer(this, true);
				if(isBatteryZero == false){
					//ジェネリック識別フラグオンにする
					setGeneric(true);						
				}else{
					//ジェネリック識別フラグオフにする
					setGeneric(false);
				}
			}else{
				LogUtil.d("TopActivity","failed to Regist fb notify system. unregist from GCM internal service.");
				GCMRegistrar.setRegisteredOnServer(this, false);
				GCMRegistrar.unregister(this);
			}

		}
	}	

	/**
	 * Unregisters from Google only; the on-server flag and use_generic_notify keep their values.
	 */
	public void unregistToGCM(){
		// GCMから登録解除する
		GCMRegistrar.unregister(this);
	}

	/**
	 * Register this account/device pair within the server.
	 *
	 * @return the server response, or null if the registration failed.
	 */
	public String doRegister(String user,String type,String token,String uniq) {
		// Posts user, type, token, uniq and notify=1 as a form body; a non-200 status or an
		// IOException returns null, which registToGCM treats as failure.
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair("user", user));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("uniq", uniq));
		params.add(new BasicNameValuePair("notify", "1"));

		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			// this should never happen.
			throw new IllegalStateException(e);
		}

		final HttpPost post = new HttpPost(SPhoneApiInterface.NOTIFY_REGIST_URI);
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		try {
			final HttpResponse resp =
					SPhoneApiInterface.getHttpClient().execute(post);
			String jsonresult = EntityUtils.toString(resp.getEntity());
			int statusCode = resp.getStatusLine().getStatusCode();
			if(statusCode == 200){
				return jsonresult;
			}else{
				return null;
			}
		} catch (IOException e) {
			Log.e("TopActivity",
					"IOException when sync job start", e);
			return null;
		} finally {
			Log.v("TopActivity", "regist completing");
		}
	}

	/**
	 * Sends postbodyJSON as the raw body, labelled application/x-www-form-urlencoded and not
	 * chunked; only a 200 returns the body decoded as UTF-8, while any other status is turned into
	 * an exception so it joins the catch path and returns null.
	 */
	public String doPost(String url, String postbodyJSON){

		String response = null;
		try {
			// ※ここでポストする
			HttpPost request;
			request = new HttpPost(url);
			DefaultHttpClient client = new DefaultHttpClient();
			// リクエストボディ送信
			StringEntity params = new StringEntity(postbodyJSON);
			params.setChunked(false);
			params.setContentType("application/x-www-form-urlencoded");
			request.setEntity(params);
			// ※ここで通信している
			HttpResponse res = client.execute(request);
			switch (res.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				response = EntityUtils.toString(res.getEntity(), "UTF-8");
				break;

			default:
				throw new Exception("");
			}

		} catch (Exception e) {

			response = null;
		}
		return response;
	}

	/**
	 * Scans running services with Integer.MAX_VALUE as the limit for PhoneService's class name; on
	 * newer Android versions getRunningServices lists only the caller's own services, which still
	 * include PhoneService.
	 */
	public boolean isServiceRunning(){
		boolean flag = false;

		final ActivityManager activityManager
		= (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);

		final List<RunningServiceInfo> services =
				activityManager.getRunningServices(Integer.MAX_VALUE);

		for(RunningServiceInfo service : services){
			final String classname = service.service.getClassName();
			if(mServiceName.equals(classname)){
				flag =  true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Finishes the activity only when auto-start is off and boot_from is SERVICE: at once when now
	 * is true, otherwise after 7000 ms; finishHandler must already exist.
	 */
	public static void stopPhoneService(Context context, boolean now){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String mode = pref.getString("boot_from", null);
		boolean isAutoStart = pref.getBoolean(context.getString(R.string.keyAutoStart), false);
		if(isAutoStart == false && mode != null && mode.equals("SERVICE")){
			//終了する
			if(now){
				//アプリが最前面であれば
				finishHandler.sendEmptyMessage(0);
			}else{
				//最前面ではない
				finishHandler.sendEmptyMessageDelayed(0, 7000);
			}
		}		
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		LogUtil.d("TopActivity", "onPreferenceAttached!");
		return;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean flag = false; // 汎用フラグ
		switch (event.getAction()) {
		// キーを押した場合
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			// バックキーを押した場合
			case KeyEvent.KEYCODE_BACK:
				FragmentManager fm = this.getSupportFragmentManager();
				// With exactly one back-stack entry, back closes an open menu or else finishes the
				// app, rather than popping to an empty content frame; with more entries and the
				// menu closed, back falls through to the default pop.
				int count_fragment = fm.getBackStackEntryCount();
				if( count_fragment == 1 ){
					if(this.getSlidingMenu().isMenuShowing()){
						this.getSlidingMenu().showContent(true);
					}else{
						this.finish(); 	// アプリを終了する。									
					}
					flag = true;
				}else if(this.getSlidingMenu().isMenuShowing()){
					this.getSlidingMenu().showContent(true);
					flag = true;
				}
				break;
				// メニューキーを押した場合
			case KeyEvent.KEYCODE_MENU:
				// The menu key toggles the sliding menu only outside signup.
				if(launch_signup == 0){
					this.getSlidingMenu().toggle();
				}
				break;
			}
			break;
		}
		// Returning true for handled keys stops default handling; any other key goes to the
		// superclass.
		return flag || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {

		LogUtil.d("TopActivity","onOptionsItemSelected()");
		boolean flag = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Outside signup the home/up item toggles the menu; it is reported as handled even
			// during signup, so nothing else reacts to it.
			if(launch_signup == 0){
				toggle();
			}
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}


	/*
	 * ユーザが自分でホームボタンなどを押して、
	 * 別window(アプリ)を立ち上げた場合に状態をログ出力する
	 * 
	 */
	@Override
	public void onUserLeaveHint(){

		IncomingActivityHelper helper = IncomingActivityHelper.getInstance();
		int state = helper.getState();
		LogUtil.d("TopActivity","user leave window.. :"+state);
	}

	/**
	 * True after a successful generic registration and false after a gcm one; false when unset.
	 */
	private boolean isGeneric(){
		boolean ret = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getBoolean("use_generic_notify", false);			
		return ret;
	}

	private void setGeneric(boolean flag){
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = sp.edit();
		edit.putBoolean("use_generic_notify", flag);
		edit.commit();
	}

	/**
	 * Clears all stored history and starts a fresh full sync; it posts to settingHandler and shows
	 * prog, both of which initializeNetwork creates.
	 */
	public void reSyncRecords(){

		settingHandler.post(new Runnable(){

			@Override
			public void run() {
				try {
					// A deletion failure is only printed; the sync still starts and inserts the
					// server records.
					CallHistoryManager.getInstance(ctx).deleteAllItems();
				} catch (Exception e) {
					e.printStackTrace();
				}
				prog.show();
				NetCodeForSyncRecords resync = new NetCodeForSyncRecords();
				resync.start();	
			}
		});
	}

	/**
	 * Static, so it can be created without a TopActivity instance; it records the last Bluetooth
	 * ACL connect or disconnect as BTSTATE in the bluetoothstateholder file, and any other action
	 * commits without changing anything.
	 */
	public static final class BluetoothStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			SharedPreferences pref = context.getSharedPreferences("bluetoothstateholder", Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
				Log.d("TopActivity", "Bluetooth device connected.");
				edit.putBoolean("BTSTATE", true);	
			}else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
				Log.d("TopActivity", "Bluetooth device disconnected.");
				edit.putBoolean("BTSTATE", false);
			}
			edit.commit();
		}
	}

}
