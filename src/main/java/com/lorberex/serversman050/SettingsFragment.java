/*
 * Builds the settings screen from R.xml.preferences and wires its entries in onCreate, which needs
 * the hosting activity to be a TopActivity. It resets the action bar to standard navigation,
 * registers itself for shared-preference changes, fills one summary and seeds a default ring tone.
 * Toggling network or battery mode, or picking a new keyWebrtc value, opens rebootDialog, which
 * offers to finish the activity. The ring tone and about entries start their own activities, and
 * resync hands off to TopActivity.reSyncRecords.
 */
package com.lorberex.serversman050;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;

public class SettingsFragment extends PreferenceListFragment 
	implements SharedPreferences.OnSharedPreferenceChangeListener,PreferenceListFragment.OnPreferenceAttachedListener{
	
public SettingsFragment(int ContentRes) {
	super(ContentRes);
}
// The system recreates the fragment through this one, with the preferences that it always shows.
public SettingsFragment() {
	this(R.xml.preferences);
}
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// The cast throws ClassCastException under any other activity; top is final so the resync
	// listener below can call it later.
	final TopActivity top = (TopActivity)getActivity();
	ActionBar actBar = top.getSupportActionBar();
	actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	// Registration makes onSharedPreferenceChanged run for every key written to the default
	// preferences, though that method only logs.
	pref.registerOnSharedPreferenceChangeListener(this);
	
	// The keyNumber entry shows the value stored under keyUserName, or the default user name when
	// none is saved; nothing in this class refreshes that summary after later edits.
	String number = pref.getString(getString(R.string.keyUserName), getString(R.string.defaultUserName));
	PreferenceScreen numberPref = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.keyNumber));
	numberPref.setSummary(number);
	
	//ネットワークモードは再起動処理を出す
	CheckBoxPreference networkMode = (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.keyNetworkMode));
	// The checkbox toggles and stores its new value before click listeners run, so the dialog's
	// message that the settings were saved holds; returning false leaves the rest of the default
	// click handling in place.
	networkMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.d("SettingFragment","change network mode");
			rebootDialog();
			return false;
		}
	});
	
	//バッテリーモードは再起動処理を出す
	CheckBoxPreference batteryMode = (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.keyBatteryMode));
	batteryMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.d("SettingFragment","chnage battery mode");
			rebootDialog();
			return false;
		}
	});
	//RingToneが未定義ならデフォルトのURIを設定
	String currRing = pref.getString(getString(R.string.keyRingTone), null);
	Log.d("SettingsFragment","RingTone:"+currRing);
	// commit writes synchronously, so the system default ring tone URI is stored before the ring
	// tone entry can be opened.
	if (currRing == null){
		pref.edit().putString(getString(R.string.keyRingTone), Settings.System.DEFAULT_RINGTONE_URI.toString()).commit();
	}
	//RingTone設定画面に飛ばす
	PreferenceScreen ringTone = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.keyRingTone));
	ringTone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.d("SettingFragment","pick ringtone");
			Intent intent = new Intent(getActivity(),RingtoneBase.class);
			startActivity(intent);
			return false;
		}
	});
	//バージョン情報
	PreferenceScreen aboutScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.keyAbout));
	aboutScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.d("SettingFragment","about");
			Intent intent = new Intent(getActivity(),AboutScreen.class);
			startActivity(intent);
			return false;
		}
	});
	
	//aecのモードを変更するリスナ
	ListPreference aecList = (ListPreference)getPreferenceScreen().findPreference(getString(R.string.keyWebrtc));
	// Returning true accepts and stores the chosen value; the dialog is shown first, from inside
	// the change callback.
	aecList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			//reboot
			Log.d("SettingFragment","aec select!");
			rebootDialog();
			return true;
		}
	});
	
	//ResyncRecord
	PreferenceScreen resyncScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.keyResyncRecords));
	resyncScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.d("SettingFragment","resync");
			top.reSyncRecords();
			return false;
		}
	});
}
/*
 * 変更のお知らせ->落とすダイアログ
 */
private void rebootDialog(){
	// Shows a one-button dialog saying the settings were saved and a restart is needed; dismissing
	// it any other way keeps the activity running.
	AlertDialog.Builder rebootDialog = new AlertDialog.Builder(getActivity());
	rebootDialog.setMessage("設定が保存されました\n再起動が必要です。");
	rebootDialog.setPositiveButton("アプリ終了", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only finishes the hosting activity; nothing in this class starts it again.
			getActivity().finish();
		}
	});
	rebootDialog.create().show();
}
@Override
public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	// Required by PreferenceListFragment.OnPreferenceAttachedListener; it only logs.
	Log.d("SettingsFragment","onPreferenceAttached");
}
@Override
public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
		String key) {
	Log.d("SettingsFragment","onSharedPreferenceChanged");
}
}
