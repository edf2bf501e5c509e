/*
 * Opens the system contacts picker and sends the choice to HistoryFragment. The int extra "type"
 * selects the mode: 1 picks a contact to star, and any other value picks a phone number.
 * onActivityResult matches the request code and sends a Message to the static
 * HistoryFragment.mHandler. That message carries either the number and display name or a refresh
 * flag, and the activity then finishes.
 */
package com.lorberex.serversman050;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class AddressBookBase extends Activity{
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		// The launching intent must carry extras; a missing "type" reads as 0 and opens the
		// phone-number picker.
		if( data.getExtras().getInt("type") == 1 ){
			startStarredBook();
		}else{
			startAddressBook();
		}
	}
	
    /**
     * アドレス帳登録画面を開く
     */
    public void startAddressBook(){
    	// アドレス帳アプリを起動して、主力用の電話番号を選択
    	Intent intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
    	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	// The request code chosen here selects the phone-number branch in onActivityResult.
    	startActivityForResult(intent,8743);
    }
    /**
     * スターありアドレス帳登録画面を開く
     */
    public void startStarredBook(){
    	// アドレス帳アプリを起動し、スターをつける連絡先を選択
    	Intent intent = new Intent(Intent.ACTION_PICK , ContactsContract.Contacts.CONTENT_URI);
    	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	// The request code chosen here selects the starring branch in onActivityResult.
    	startActivityForResult(intent, 6754);
    }    
    /**
     * アドレス帳から電話番号を取得
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled or failed pick finishes the activity without sending anything to
        // HistoryFragment.
        if(resultCode != RESULT_OK){
        	Log.d("AddressBookBase","get addressbook result is NG");
        	finish();
        }else{
        	Log.d("AddressBookBase","get addressbook result is OK");
        	if(requestCode == 8743 ){
        	    Log.d("AddressBookBase","get addressbook result is OK..");
        		Uri uri = data.getData();
        		// The picked URI names a single phone row, so only the first cursor row is read.
        		Cursor c = getContentResolver().query(uri, null, null, null, null);
        		//データを取得
        	  	if (c.moveToFirst()) {
        	  		String phone_number = c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER));
    				String displayname = c.getString(c.getColumnIndexOrThrow(Phone.DISPLAY_NAME));//表示名
    				// Example: "+81 90-1234-5678" becomes "+819012345678" after the first two
    				// replaces and "010819012345678" after the third.
    				phone_number  =  phone_number.replace("-", "");
    				phone_number  =  phone_number.replace(" ", "");
    				phone_number  =  phone_number.replace("+", "010");
    				Log.d("AddressBookBase","PHONE:"+phone_number);
    				try{
	    				// Any exception while sending is caught and dropped, so the activity still
	    				// reaches finish().
	    				Message mes = Message.obtain(HistoryFragment.mHandler);
	    				Bundle bundle = mes.getData();
	    				bundle.putString("phoneNumber", phone_number);
	    				bundle.putString("displayName", displayname);
	    				HistoryFragment.mHandler.sendMessage(mes);
    				}catch(Exception ex){
    					
    				}
        	  	}else{
		    		//Toast表示
            		Toast toast = Toast.makeText(this, "アプリケーションからのアクセスが禁止されています。", Toast.LENGTH_SHORT);
            		// Runs when the cursor has no row; a toast is shown and no message is sent.
            		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            		toast.show();   
        	  	}
        	  	c.close();  
        	}else if( requestCode == 6754){
        		Uri uri = data.getData();        		
        		// A null URI skips starring but still falls through to finish().
        		if( uri != null ){
        			// スターをつける
	        		new Thread(new Runnable(){
						@Override
						public void run() {
							  // The update runs off the UI thread, and finish() below does not
							  // wait for it, so the refresh message may arrive after this activity
							  // has closed.
							  ContentValues values = new ContentValues(1);
							  values.put(Contacts.STARRED, true);
							  getContentResolver().update(uri, values, null, null);
							  Log.d("AddressBookBase","pickup and starrd!!");
							  // 再表示
		    				try{
			    				Message mes = Message.obtain(HistoryFragment.mHandler);
			    				Bundle bundle = mes.getData();
			    				// Only a "refresh" flag is sent here, with no number or name.
			    				bundle.putBoolean("refresh", true);
			    				HistoryFragment.mHandler.sendMessage(mes);
		    				}catch(Exception ex){
		    				}
						}
	        		}).start();
        		}
        	}
        	finish();
        }
    }	
}
