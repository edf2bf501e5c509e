/*
 * Runs the sign-up screen: a background SIM check when the view is created, then account
 * registration on a button press. onCreateView inflates the layout, creates simCheckHandler and
 * entryHandler on the UI thread, shows a spinner and starts SIMCheck. Each worker thread sends one
 * result string in a Message bundle to its handler, which dismisses the spinner held in prog and
 * acts on the string. A successful SIM check enables the inputs; a successful entry saves the
 * credentials and macaddress, swaps to HistoryFragment and starts networking through TopActivity.
 */
package com.lorberex.serversman050;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.UUID;

import org.json.JSONObject;

public class SignupFragment extends SherlockFragment {
	private int mPos = -1;
	private final String TAG = "SignupFragment";
	private EditText account_et;
	private EditText password_et;
	private Button account_new;
	private Button external_link;
	/**
	 * One spinner at a time: the SIM check and each entry attempt replace it, and whichever
	 * handler answers dismisses the current one.
	 */
	private ProgressDialog prog;
	private Handler simCheckHandler;
	private Handler entryHandler;
	/**
	 * Chosen on each button press and read again by entryHandler to store under the literal key
	 * macaddress, which UpdateReceiver checks.
	 */
	private String macaddress;
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {
		final TopActivity top = (TopActivity)getActivity();
		ActionBar actBar = top.getSupportActionBar();
		// The action bar stays hidden during sign-up and is shown again only after a successful
		// entry.
		actBar.hide();
		actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		final View v = inflator.inflate(R.layout.activity_signup,null);
		this.account_et = (EditText)v.findViewById(R.id.username_save);
		this.password_et = (EditText)v.findViewById(R.id.password_save);
		this.account_new = (Button)v.findViewById(R.id.accountNewBtn);
		this.external_link = (Button)v.findViewById(R.id.externalLinkBtn);
		
		this.account_new.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
				// A null address is taken to mean Wi-Fi is off; only the toast below is shown and
				// no entry is attempted.
				macaddress = wifiManager.getConnectionInfo().getMacAddress();
				if (macaddress != null){
					// This fixed address is not used: a random UUID string in the 8-4-4-4-12 hex
					// form replaces it, and that value is sent and later saved.
					if (macaddress.equals("02:00:00:00:00:00")){
						UUID uuid = UUID.randomUUID();
						String uuids = uuid.toString();
						Log.d(TAG,"invalid macaddress next UUID:"+uuids);
						macaddress = uuids;
					}
					prog = new ProgressDialog(getActivity());
					prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					prog.setMessage("設定情報を取得中です...");
					prog.show();
			        // The field values are read here on the UI thread and handed to the thread,
			        // which must not touch the views.
			        PhoneEntry entry = new PhoneEntry(
			        		account_et.getText().toString(),
			        		password_et.getText().toString(),
			        		macaddress);
			        entry.start();
				} else {
			        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "WiFiをONにする必要があります", Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER,0,0);
			        toast.show();					
				}
			}
		});
		
		this.external_link.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://service.example/mb/signup050.html");
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}
		});
		
		// Created on the UI thread, so handleMessage runs there and may touch views even though
		// SIMCheck posts from its own thread.
		this.simCheckHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String message = msg.getData().getString("message");
				
				prog.dismiss();
				// Nothing is shown once the fragment has left its activity.
				if (getActivity() == null) {
					return;
				}
				// On success the button and both fields are enabled; simerror and telnumerror each
				// get their own toast, and any other string shows nothing.
				if (message.equals("success")){
					Button newBtn = (Button)v.findViewById(R.id.accountNewBtn);
					newBtn.setEnabled(true);
					EditText et1 = (EditText)v.findViewById(R.id.username_save);
					et1.setEnabled(true);
					EditText et2 = (EditText)v.findViewById(R.id.password_save);
					et2.setEnabled(true);
					//SIMはあってるはず
			        Toast toast = Toast.makeText(getActivity(), "ご利用いただくには登録が必要です。\n「新規の利用を申し込む」のボタンから登録を行ってください。", Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.CENTER,0,0);
			        toast.show();
				} else {
					if (message.equals("simerror")){
				        Toast toast = Toast.makeText(getActivity(), "ServersMan SIMをお使いの場合にのみ\nご利用になれます。", Toast.LENGTH_SHORT);
				        toast.setGravity(Gravity.CENTER,0,0);
				        toast.show();
					} else if (message.equals("telnumerror")){
				        Toast toast = Toast.makeText(getActivity(), "電話番号を確認できません\nServersMan SIMが挿入されているか\nご確認ください。", Toast.LENGTH_SHORT);
				        toast.setGravity(Gravity.CENTER,0,0);
				        toast.show();
					}
				}
			}
		};
		// Every result other than success, whether a status code such as 403, exception or error,
		// gets the same failure toast.
		this.entryHandler = new Handler(){
			public void handleMessage(Message msg) {
				String message = msg.getData().getString("message");
				
				prog.dismiss();
				if (getActivity() == null) {
					return;
				}
				if (message.equals("success")){
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(account_et.getWindowToken(), 0);
					
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor edit = pref.edit();
					// Credentials are stored under keyCCAccount and keyCCPassword; onResume reads
					// keyAccount, which this class never writes.
					edit.putString(getActivity().getString(R.string.keyCCAccount),account_et.getText().toString());
					edit.putString(getActivity().getString(R.string.keyCCPassword),password_et.getText().toString());
					edit.putString("macaddress",macaddress);
					edit.commit();
			        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "設定が保存されました", Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER,0,0);
			        toast.show();
					
					Log.d(TAG,"save account info");
					//履歴にとび、アクションバーを表示する
					Fragment newContent = new HistoryFragment();
					// Goes through switchContentNoStack with 50 as the wait time, and does nothing
					// if the fragment is no longer in a TopActivity.
					switchFragment(newContent,R.drawable.app_icon,R.string.title_activity_phone,50);
					TopActivity top = (TopActivity)getActivity();
					ActionBar actBar = top.getSupportActionBar();
					actBar.show();
					//ネットワークの初期化をここでする
					top.initializeNetwork(true);
				} else {
			        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "登録できませんでした、アカウントかパスワードが不正です", Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER,0,0);
			        toast.show();
				}
			}
		};
		
		prog = new ProgressDialog(getActivity());
		prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prog.setMessage("SIMのチェック中です...");
		prog.show();
        SIMCheck simcheck = new SIMCheck();
        simcheck.start();

		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The account field is refilled from keyAccount on every resume; UpdateReceiver can clear
		// that key.
		account_et.setText(pref.getString(getActivity().getString(R.string.keyAccount), null));		
	}
	private void switchFragment(Fragment fragment,int resId,int titleId,int waitTime){
		// Nothing happens once detached or under a different activity, as the call needs
		// TopActivity.
		if (getActivity() != null && getActivity() instanceof TopActivity){
			TopActivity fca = (TopActivity) getActivity();
			fca.switchContentNoStack(fragment, resId, titleId, waitTime);
		}
	}
	
    /**
     * Sends the entry request off the UI thread with values captured at construction and posts
     * exactly one result string to entryHandler.
     */
    private class PhoneEntry extends Thread{
    	private String username;
    	private String password;
    	private String macaddress;
    	public PhoneEntry (String u,String p,String mac){
    		username = u;
    		password = p;
    		macaddress = mac;
    	}
    	public void run(){
    		Message message = new Message();
    		// getData creates the message's bundle when it has none, so strings put into it travel
    		// with the message.
    		Bundle bundle = message.getData();
 
    		JSONObject settingObj = SPhoneApiInterface.entry(null,username,password,macaddress);
    		if (settingObj != null){
	    		try {
		    		JSONObject statusObj = settingObj.getJSONObject("status");
		    		String code = statusObj.getString("statusCode");
		    		// The value is discarded, but a response without resultCode throws here and is
		    		// reported as exception even with status 200.
		    		settingObj.getString("resultCode");
		    		// Status 200 becomes success; any other code is passed on as its own text, for
		    		// example 403 becomes the message 403.
		    		if (code.equals("200")){
		    			Log.d(TAG,"OK");
		    			bundle.putString("message","success");
		    		} else if (code.equals("403")){
		    			Log.d(TAG,"Autherror");
		    			bundle.putString("message",code);
		    		} else {
		    			Log.d(TAG,"Autherror");
		    			bundle.putString("message",code);
		    		}
	    		} catch (Exception e){
	    			Log.e(TAG,"error:"+e.toString());
	    			bundle.putString("message","exception");
	    		}
    		} else {
    			Log.e(TAG,"error entry obj is null");
    			bundle.putString("message","error");
    		}
    		entryHandler.sendMessage(message);
    	}
    }
    
    /**
     * Checks the device's own line number with the service and reports success, simerror or
     * telnumerror to simCheckHandler.
     */
    private class SIMCheck extends Thread{
    	// Taken on the UI thread, as the fragment may leave its activity while the check runs.
    	private Context context = getActivity().getApplicationContext();
    	public SIMCheck(){
    	}
    	public void run(){
    		Message message = new Message();
    		Bundle bundle = message.getData();

    		TelephonyManager telman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    		String number = telman.getLine1Number();
    		// A null line number means no number could be read, reported as telnumerror.
    		if (number != null){
    			boolean result = SPhoneApiInterface.isValidSIM(number);
    			if (result == true){
    				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    				SharedPreferences.Editor edit = pref.edit();
    				// Only a number the service accepts is stored, under keySIMNumber.
    				edit.putString(context.getString(R.string.keySIMNumber),number);
    				edit.commit();
    				bundle.putString("message","success");
    			} else {
    				bundle.putString("message","simerror");
    			}
    		} else {
    			//SIMが無い？
    			bundle.putString("message","telnumerror");
    		}
    		simCheckHandler.sendMessage(message);
    	}
    }
    private class SIMCheckDummy extends Thread{
    	public SIMCheckDummy(){
    	}
    	public void run(){
    		Message message = new Message();
    		Bundle bundle = message.getData();
    		bundle.putString("message","success");
    		simCheckHandler.sendMessage(message);
    	}
    }
}
