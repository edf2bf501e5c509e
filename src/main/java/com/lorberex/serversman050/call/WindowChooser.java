/*
 * Invisible routing activity that reads the shared call helper's state, opens DialingFragment when
 * a call screen is due, and TopActivity otherwise, then finishes at once.
 */
package com.lorberex.serversman050.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorberex.serversman050.TopActivity;

import phone.fb.arrival.IncomingActivityHelper;

public class WindowChooser extends Activity {

    private final String TAG = "WindowChooser";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IncomingActivityHelper helper = IncomingActivityHelper.getInstance();
        int state = helper.getState();
        // States 1 to 4 open the call screen; every other value, including the 0 set by the
        // transparent launch activities, opens TopActivity.
        switch (state) {
        case 1:
        case 2:
        case 3:
        case 4:
            Log.d(TAG, "DialingFragment -> launch");
            Intent intent = new Intent(this, DialingFragment.class);
            startActivity(intent);
            break;
        default:
            Log.d(TAG, "TopActivity -> launch");
            intent = new Intent(getApplicationContext(), TopActivity.class);
            startActivity(intent);
            break;
        }
        finish();
    }
}
