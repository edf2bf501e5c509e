/*
 * Shows the instruction layout, records in the update preferences that it has been displayed, and
 * closes on the first touch.
 */
package com.lorberex.serversman050;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;

public class InstructionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        SharedPreferences pref = getSharedPreferences("com.lorberex.serversman050.update",MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("upd_inst_display",true);
        // commit writes synchronously, so the flag is stored before onCreate returns.
        edit.commit();
        return;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return (true);
    }
}
