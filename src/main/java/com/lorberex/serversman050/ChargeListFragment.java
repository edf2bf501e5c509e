/*
 * Shows call counts, total times and charges for the current month and the two months before it.
 * onCreateView labels the three months and shows a spinner. It then either reads this month's
 * cached JSON from default shared preferences or starts GetChargeListThread. That thread asks
 * SPhoneApiInterface.getMonthlyTotal for the three months and posts the result to recordsHandler
 * on the UI thread, which caches a successful records array. Both paths fill the same views from
 * array entries 0 to 2. ChargeListItem, ViewHolder and ChargeListAdapter format single call rows,
 * each with its duration.
 */
package com.lorberex.serversman050;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeListFragment extends SherlockFragment{
	private String TAG ="ChargeListFragment";
	/**
	 * Assigned in onCreateView before the thread starts; the thread reads this field when it
	 * finishes.
	 */
	private Handler recordsHandler;
	private ProgressDialog prog;
	
	public ChargeListFragment(){

	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
	 	TopActivity top = (TopActivity)getActivity();
		ActionBar actBar = top.getSupportActionBar();
	   	actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		View v = inflater.inflate(R.layout.activity_charge, null );

		// The spinner is shown before the cache check; the cache path dismisses it at once, and
		// the fetch path dismisses it in the handler.
		prog = new ProgressDialog(getActivity());
		prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prog.setMessage("通話明細を取得中です...");
		prog.show();
		
		setMonthString(v);

    	// The handler uses the view v inflated above, so a reply fills the view from the
    	// onCreateView call that started the thread.
    	recordsHandler = new Handler() {
    		// ハンドルするメッセージが発行された時の処理
    		@Override
    		public void handleMessage(Message msg) {
    			String message = msg.getData().getString("message");
    			prog.dismiss();
    			// Nothing is shown once the fragment has left its activity.
    			if (getActivity() == null) {
    				return;
    			}
    			// Each record holds a month's call count ("number"), total time and charge.
    			if( message.equals("success")){
    				// 取得したJSONを分析
    				try{
    					// "records" is put into the bundle only with "success", so it is read only
    					// in this branch.
    					String arraystr = msg.getData().getString("records");
    					
    					Log.d(TAG,arraystr);
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						pref.getString(getActivity().getString(R.string.keyUserName), null);
						SharedPreferences.Editor edit = pref.edit();
						// After a success, later opens in the same month read this cache until a
						// call ends and clears isShowCharge.
						edit.putBoolean("isShowCharge", true);
						// Saved in the same yyyyMM format that the next open compares against, so
						// the first open in a new month fetches again.
						edit.putString("chargeMonth", new SimpleDateFormat("yyyyMM",Locale.JAPAN).format(new Date()));
						edit.putString("chargeObject",msg.getData().getString("records"));
						edit.commit();
    					
    					// Entries 0, 1 and 2 fill columns 1, 2 and 3. Fewer than three entries or
    					// a missing key throws JSONException and shows the toast below, after the
    					// cache above has already been written.
    					JSONArray array = new JSONArray(msg.getData().getString("records"));
    					// 成功
    					JSONObject o = array.getJSONObject(0);
    					String count = o.getString("number");
    					String totaltime = o.getString("time");
    					String charge = o.getString("charge");
    					JSONObject o2 = array.getJSONObject(1);
    					String count2 = o2.getString("number");
    					String totaltime2 = o2.getString("time");
    					String charge2 = o2.getString("charge");
    					JSONObject o3 = array.getJSONObject(2);
    					String count3 = o3.getString("number");
    					String totaltime3 = o3.getString("time");
    					String charge3 = o3.getString("charge");
    					
    					setCountString(v,count,count2,count3);
    					setChargeString(v,charge,charge2,charge3);
    					setTotalTimeString(v,totaltime,totaltime2,totaltime3);
    				}catch (JSONException e){
    					Toast toast = Toast.makeText(getActivity().getApplicationContext(), "料金を表示できません", Toast.LENGTH_SHORT);
    					toast.setGravity(Gravity.CENTER, 0, 0);
    					toast.show();   					
    				}
    			}else{
    				Toast toast = Toast.makeText(getActivity().getApplicationContext(), "料金を取得できませんでした", Toast.LENGTH_SHORT);
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.show();
    			}
    		}
    	};
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean isShowCharge = pref.getBoolean("isShowCharge", false);
		// The network is asked when nothing is cached for this month; otherwise the dialog is
		// dismissed at once and cached JSON is shown.
		if( !isShowCharge || !new SimpleDateFormat("yyyyMM",Locale.JAPAN).format(new Date()).equals(pref.getString("chargeMonth", null)) ){
			GetChargeListThread thread = new GetChargeListThread();
			thread.start();
		}
		else
		{
			prog.dismiss();
			String chargeStr = pref.getString("chargeObject",null);
			// With no cached string, no toast is shown and the layout's views are left unchanged.
			if( chargeStr != null ){
				try {
					JSONArray array = new JSONArray(chargeStr);		
					JSONObject o = array.getJSONObject(0);
					String count = o.getString("number");
					String totaltime = o.getString("time");
					String charge = o.getString("charge");
					JSONObject o2 = array.getJSONObject(1);
					String count2 = o2.getString("number");
					String totaltime2 = o2.getString("time");
					String charge2 = o2.getString("charge");
					JSONObject o3 = array.getJSONObject(2);
					String count3 = o3.getString("number");
					String totaltime3 = o3.getString("time");
					String charge3 = o3.getString("charge");
					setCountString(v,count,count2,count3);
					setChargeString(v,charge,charge2,charge3);
					setTotalTimeString(v,totaltime,totaltime2,totaltime3);
				} catch (JSONException e) {
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), "料金を表示できません", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}

		}
		return v;
	}

	/**
	 * Calendar.MONTH is zero-based, hence the increments below, and add() wraps across years. For
	 * example, in January the values 0, 11 and 10 become the labels 1, 12 and 11.
	 */
	private void setMonthString(View v){
		Calendar cal = Calendar.getInstance();
		int nowmonth = cal.get(Calendar.MONTH);
		cal.add(Calendar.MONTH, -1);
		int lastmonth = cal.get(Calendar.MONTH);
		cal.add(Calendar.MONTH, -1);
		int lastlastmonth = cal.get(Calendar.MONTH);

		nowmonth++;
		lastmonth++;
		lastlastmonth++;
		TextView tv = (TextView)v.findViewById(R.id.month1);
		TextView tv2 = (TextView)v.findViewById(R.id.month2);
		TextView tv3 = (TextView)v.findViewById(R.id.month3);
		tv.setText(String.valueOf(nowmonth)+"月の累計（暫定）" );
		tv2.setText(String.valueOf(lastmonth)+"月の累計" );
		tv3.setText(String.valueOf(lastlastmonth)+"月の累計" );
	}

	/**
	 * One call row: number is shown as the name, eventTime and endTime are yyyyMMddHHmmss strings,
	 * and charge is shown with a yen suffix.
	 */
	private static class ChargeListItem {
		String number;
		String eventTime;
		String endTime;
		String charge;
	}
	
    /**
     * Stored on each row view with setTag, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
    	TextView contactName;   // 名前
    	TextView time;			// 通話時間
    	TextView eventTime;      // 通話開始日時
    	TextView charge;        // 料金
    }	
    
    private class ChargeListAdapter extends ArrayAdapter<ChargeListItem> {
    	private Context mContext;
    	/**
    	 * The same list passed to the superclass; getView reads it by position.
    	 */
    	private List items;
    	private int resId;
    	private LayoutInflater inflater;
    	 
    	public ChargeListAdapter(Context context, int textViewResourceId, List<ChargeListItem> memoItems) {
        		super(context, textViewResourceId, memoItems);
    
        		mContext = context;
        		resId = textViewResourceId;
        		items = memoItems;
    
        		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	}
    	
        	@Override
        	public View getView(int position, View convertView, final ViewGroup parent) {	
        		View v = convertView;
        		ViewHolder holder = null; 
    
        		// A null convertView means a fresh row; otherwise the holder stored on the
        		// recycled view is reused.
        		if (null == v) {
        			v = inflater.inflate(R.layout.chargelist_item, null);
        			
        			holder = new ViewHolder();
            		holder.contactName = (TextView) v.findViewById(R.id.ChargeContactName);
            		holder.eventTime = (TextView) v.findViewById(R.id.ChargeEvent);
            		holder.time = (TextView) v.findViewById(R.id.ChargeTime);
            		holder.charge = (TextView) v.findViewById(R.id.ChargeValue);
            		            		
        			v.setTag(holder);
        		}else{
        			holder = (ViewHolder) v.getTag();
        		}
    
        		final ChargeListItem item = (ChargeListItem) items.get(position);
    
        		holder.contactName.setText( item.number);
        		holder.charge.setText(String.valueOf(item.charge)+"円");
        		
				SimpleDateFormat orgformat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.JAPAN);
				// Both times must be in the yyyyMMddHHmmss pattern for parse to return a Date.
				Date date1 = orgformat.parse(item.eventTime, new ParsePosition(0));
				Date date2 = orgformat.parse(item.endTime, new ParsePosition(0));
				SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss",Locale.JAPAN);
				holder.eventTime.setText(format.format(date1));
        		
        		 
				// The duration is in whole seconds; for example, a call of 1 h 2 min 5 s gives
				// 3725.
				long second = (date2.getTime() - date1.getTime())/1000;
				Date date = new Date(second*1000);
				// mm:ss ignores the hour part; the date is formatted in UTC, so no zone offset is
				// added.
				SimpleDateFormat fmt = new SimpleDateFormat("mm:ss");
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Example: 3725 s gives hour 1 and mm:ss "02:05", so "01:02:05". 36000 s gives
				// "10:00:00" with no padding, and 125 s gives "00:02:05".
				long hour = second/3600;
				String timeString = fmt.format(date);
				if( hour > 0 ){
					if( hour < 10 ){
						timeString = "0"+String.valueOf(hour)+":"+timeString;
					}else{
						timeString = String.valueOf(hour)+":"+timeString;
					}
				}else{
					timeString = "00:"+timeString;
				}
				holder.time.setText( timeString );
				return v;
    		}
        }
	
	/**
	 * All three setters take columns in the order current month, previous month, the month before;
	 * values are shown as received plus a suffix.
	 */
	private void setCountString(View v,String string1,String string2,String string3){
		TextView tv = (TextView)v.findViewById(R.id.count1);
		TextView tv2 = (TextView)v.findViewById(R.id.count2);
		TextView tv3 = (TextView)v.findViewById(R.id.count3);
		tv.setText( String.valueOf(string1)+"回" );
		tv2.setText( String.valueOf(string2)+"回" );
		tv3.setText( String.valueOf(string3)+"回" );
	}
	private void setChargeString(View v,String string1,String string2,String string3){
		TextView tv = (TextView)v.findViewById(R.id.charge1);
		TextView tv2 = (TextView)v.findViewById(R.id.charge2);
		TextView tv3 = (TextView)v.findViewById(R.id.charge3);
		tv.setText( String.valueOf(string1)+"円" );
		tv2.setText( String.valueOf(string2)+"円" );
		tv3.setText( String.valueOf(string3)+"円" );
	}
	/**
	 * Times are shown exactly as the server string, with no suffix.
	 */
	private void setTotalTimeString(View v,String string1,String string2,String string3){
		TextView tv = (TextView)v.findViewById(R.id.totaltime1);
		TextView tv2 = (TextView)v.findViewById(R.id.totaltime2);
		TextView tv3 = (TextView)v.findViewById(R.id.totaltime3);
		tv.setText( string1 );
		tv2.setText( string2 );
		tv3.setText( string3 );
	}	
	   /**
	    * Built in onCreateView, so getActivity() is non-null when the context field is
	    * initialised.
	    */
	   private  class GetChargeListThread extends Thread{
		   
		 // Taken on the UI thread, as the fragment may leave its activity while the thread runs.
		 private Context context = getActivity().getApplicationContext();
		 public GetChargeListThread(){
			 
		 }
		@Override
		public void run() {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// The saved auth code is null if none was stored, and it is passed on unchanged.
			String authcode = pref.getString(context.getString(R.string.keyAuthcode), null);

			Calendar cal = Calendar.getInstance();	
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM",Locale.JAPAN);

			// Three yyyyMM values are built: now, one month back and two months back. add() rolls
			// the year, so in January this yields that January, then December and November of the
			// year before.
			String mon1 = sdf.format(cal.getTime());
			cal.add(Calendar.MONTH, -1);
			String mon2 = sdf.format(cal.getTime())	;
			cal.add(Calendar.MONTH, -1);
			String mon3 = sdf.format(cal.getTime())	;
			String month  = mon1+","+mon2+","+mon3;

			Log.d(TAG,"GetMonth="+month);		
			Message message = new Message();
			Bundle bundle = message.getData();
			JSONObject settingObj = SPhoneApiInterface.getMonthlyTotal(authcode,month);
			if( settingObj != null ){
				try {				
					// Only code "200" carries "records", re-serialised with toString. Other codes,
					// parse failures and a null response all reach the handler as something other
					// than "success".
					String code = settingObj.getJSONObject("status").getString("statusCode");
				    settingObj.getString("resultCode");	
					if( code.equals("200")){				
						Log.d(TAG, "OK");
						bundle.putString("records", settingObj.getJSONArray("records").toString());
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
			// Each branch above puts "message" into the bundle before this single send.
			recordsHandler.sendMessage(message);
		}		   
	   }	
}
