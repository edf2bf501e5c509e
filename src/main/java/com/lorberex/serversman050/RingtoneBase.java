/*
 * Shows the system ringtone picker with the stored ringtone preselected, saves the picked
 * ringtone's URI string in the default shared preferences under the keyRingTone string, and then
 * closes itself.
 */
package com.lorberex.serversman050;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class RingtoneBase extends Activity{
   private static final String TAG = "RingtoneBase";
   /**
    * Passed to startActivityForResult and checked again in onActivityResult.
    */
   private static final int RINGTONE_PICKER = 234893;
   
   @Override
   public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      
      String currRing = null;
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      // Null when nothing has been saved yet, in which case the picker opens with no ringtone
      // preselected.
      currRing = pref.getString(getString(R.string.keyRingTone), null);
      
      startRingtonePicker(currRing);
      
   }
   
   
   private void startRingtonePicker(String currRing){
      Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.prefRingTone));
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
      // The picker offers a default entry but no silent one.
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
      if (currRing != null) {
          Uri curUri = Uri.parse(currRing);
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                          curUri);
      }
      startActivityForResult(intent, RINGTONE_PICKER);
  }

  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
     Log.d(TAG, "onActivityResult");
      switch(resultCode) {
      // Any result other than RESULT_OK falls through to the cancel case, so the activity just
      // closes without saving.
      default:
      case RESULT_CANCELED:
      	finish();
      	break;

      case RESULT_OK:
      	if(requestCode == RINGTONE_PICKER) {
              Uri mUri = (Uri)data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

              SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
              // commit writes synchronously, so the value is stored before finish runs.
              pref.edit().putString(getString(R.string.keyRingTone), mUri.toString()).commit();
              
      	}
      	
      	finish();
      	break;
      }
  }
  
}
