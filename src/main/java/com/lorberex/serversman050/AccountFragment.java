/*
 * Lets the user enter an account and password and register this device with them. A button press
 * takes the Wi‑Fi MAC address (or a random UUID when the platform gives its placeholder address),
 * shows a spinner and starts a PhoneEntry thread. That thread calls SPhoneApiInterface.entry and
 * posts one Message whose "message" string reports the outcome to entryHandler on the UI thread.
 * On success the handler saves the credentials and identifier to default shared preferences, drops
 * the GCM registration and offers to close the app. onResume refills the fields from those saved
 * preferences.
 */
package com.lorberex.serversman050;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

public class AccountFragment extends SherlockFragment{
	private EditText account_et, password_et;
	private Button account_change;
	/**
	 * Set on each press and read again by entryHandler on success, so the identifier saved is the
	 * same one sent with the request, UUID included.
	 */
	private String macaddress;
	private int mPos =-1;
	private final String TAG = "AccountFragment";
	/**
	 * A new dialog is made on every press; entryHandler dismisses whichever one was assigned last.
	 */
	private ProgressDialog prog;
	private Handler entryHandler;
	public AccountFragment(){
		
	}
	
@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
 	TopActivity top = (TopActivity)getActivity();
	ActionBar actBar = top.getSupportActionBar();
   	actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

   	View v = inflater.inflate(R.layout.activity_account, null );
   	account_et = (EditText)v.findViewById(R.id.username_save);	
   	password_et = (EditText)v.findViewById(R.id.password_save);
    account_change = (Button)v.findViewById(R.id.accountchange);
    account_change.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		    // 端末のMacアドレスを取得
		    macaddress = wifiManager.getConnectionInfo().getMacAddress();
		    // A null address ends the press with a toast asking for Wi‑Fi to be turned on, and no
		    // request is made.
		    if( macaddress != null ){
		    	// 無効なMacアドレスの場合はランダム値で代用
		    	if( macaddress.equals("02:00:00:00:00:00")){
		    		//ランダム値の生成
		    		String uuid = java.util.UUID.randomUUID().toString();
		    		Log.d(TAG,"invalid macaddress next UUID:"+uuid);
		    		// A fresh UUID is generated on every such press, so repeated attempts each
		    		// send a different identifier.
		    		macaddress = uuid;
		    	}
		    	prog = new ProgressDialog(getActivity());
		    	prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	prog.setMessage("設定情報を取得中です...");
				// The spinner stays up until entryHandler receives the thread's reply.
				prog.show();	    		
	    		//エントリー実行
				PhoneEntry entry = new PhoneEntry(
						account_et.getText().toString(),
						password_et.getText().toString(),
						macaddress);
				entry.start();
	    		
		    }else{
		    	Toast.makeText(getActivity().getApplicationContext(), "WiFiをONにする必要があります", Toast.LENGTH_SHORT).show();
		    }
		}
    });
    // Created on the UI thread, so messages sent from PhoneEntry's worker thread run here on the
    // main looper. It is assigned in onCreateView, before any press can start a thread.
    entryHandler = new Handler() {
		// ハンドルするメッセージが発行された時の処理
		@Override
		public void handleMessage(Message msg) {
			String message = msg.getData().getString("message");
            prog.dismiss();
			// Only the literal "success" saves anything; a status code such as "403", "exception"
			// and "error" all show the same toast.
			if( message.equals("success") ){
				
				InputMethodManager iMm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				iMm.hideSoftInputFromWindow(account_et.getWindowToken(),0);

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor edit = pref.edit();
				edit.putString(getActivity().getString(R.string.keyCCAccount), account_et.getText().toString());
				edit.putString(getActivity().getString(R.string.keyCCPassword), password_et.getText().toString());
				// This key is a literal string, unlike the account and password keys, which come
				// from string resources.
				edit.putString("macaddress", macaddress);
				edit.commit();
				Log.d(TAG,"save account info");
				// GCM registration is removed only after the new values are committed; the dialog
				// then offers just one action, finishing the activity.
				GCMRegistrar.unregister(getActivity());
			
				// ダイアログを表示して再起動を促す
				AlertDialog.Builder rebootDialog = new AlertDialog.Builder(getActivity());
				rebootDialog.setMessage("設定が保存されました\n再起動が必要です。");
				rebootDialog.setPositiveButton("アプリ終了", new DialogInterface.OnClickListener(){
		      		@Override
		     		public void onClick(DialogInterface dialog, int w) {
		      			getActivity().finish();
		     	    }});	
				rebootDialog.create().show();
			}else{
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), "登録できませんでした、アカウントかパスワードが不正です", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	};
	return v; 
}

   @Override
   public void onResume(){
	   super.onResume();
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // A missing key gives null, which the EditText shows as empty.
	    account_et.setText( pref.getString(getActivity().getString(R.string.keyCCAccount),null) );
	    password_et.setText( pref.getString(getActivity().getString(R.string.keyCCPassword),null) );	 
   }
   /**
    * Carries the three values captured on the UI thread, so the network call never touches the
    * views.
    */
   private  class PhoneEntry extends Thread{
		private String username, password,macaddress;
		public PhoneEntry( String _username, String _password,String _macaddress){
			username = _username;
			password = _password;
			macaddress = _macaddress;
			
		}	
		@Override
		public void run() {
			Message message = new Message();
			Bundle bundle = message.getData();
			// The first argument is passed as null; a null return is treated as no response and
			// reported as "error".
			JSONObject settingObj = SPhoneApiInterface.entry(null, username, password, macaddress);
    		if( settingObj != null ){
    			try {
    				// Both reads throw JSONException if their key is missing, and the catch below
    				// reports that as "exception".
    				String code = settingObj.getJSONObject("status").getString("statusCode");
    			    settingObj.getString("resultCode");	
    				if( code.equals("200")){
    					Log.d(TAG, "OK");
    					bundle.putString("message", "success");
    				}else if(code.equals("403")){
    					Log.d(TAG, "Autherror");
    					bundle.putString("message", code);
    				}else{
    					Log.d(TAG, "Autherror");
    					bundle.putString("message", code);    					
    				}
    			} catch (Exception e) {
        			Log.e(TAG, "error:"+e.toString());
        			bundle.putString("message", "exception");
    			}
    		}else{
    			Log.e(TAG,"error entry obj is null");
    			bundle.putString("message", "error");
    		}
    		
			// Each branch above puts a "message" string into the bundle before this single send.
			entryHandler.sendMessage(message);			
		}
	   
   }
  
   
   
}
