/*
 * Shows an untitled dialog keypad whose twelve keys each append their character to the number view
 * and send the matching DTMF code through the native library. KeyClickListener routes every key to
 * its handler by view id. The tone generator and library handle are set up in onCreate, so the
 * handlers depend on the dialog having been created, and the tone generator is released in onStop.
 */
package com.lorberex.serversman050;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import phone.fb.JNILibrary;
import phone.fb.dial.DTMF;

public class KeypadDialog extends Dialog {

	protected TextView m_numberView;
	private ToneGenerator tone;

    /**
     * Context used to read the key characters from string resources.
     */
    private Context ctx;

    private JNILibrary m_jni;

	public KeypadDialog(Context context) {
		super(context, R.style.Theme_Sherlock_Light_Dialog);

		ctx = context;
	}

	// Each use makes a new dialog, so its tone generator is released when it is dismissed.
	@Override
	protected void onStop() {
		super.onStop();
		tone.release();
	}

	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		// Must run before setContentView, because requesting a window feature after content is
		// added throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dial);

		// DTMF stream at volume 100, the top of ToneGenerator's 0 to 100 range.
		tone = new ToneGenerator(AudioManager.STREAM_DTMF, 100);

		KeyClickListener listener = new KeyClickListener();

		m_numberView = (TextView)findViewById(R.id.number);

		Button btn0 = (Button)findViewById(R.id.button0);
		btn0.setOnClickListener(listener);

		Button btn1 = (Button)findViewById(R.id.button1);
		btn1.setOnClickListener(listener);

		Button btn2 = (Button)findViewById(R.id.button2);
		btn2.setOnClickListener(listener);

		Button btn3 = (Button)findViewById(R.id.button3);
		btn3.setOnClickListener(listener);

		Button btn4 = (Button)findViewById(R.id.button4);
		btn4.setOnClickListener(listener);

		Button btn5 = (Button)findViewById(R.id.button5);
		btn5.setOnClickListener(listener);

		Button btn6 = (Button)findViewById(R.id.button6);
		btn6.setOnClickListener(listener);

		Button btn7 = (Button)findViewById(R.id.button7);
		btn7.setOnClickListener(listener);

		Button btn8 = (Button)findViewById(R.id.button8);
		btn8.setOnClickListener(listener);

		Button btn9 = (Button)findViewById(R.id.button9);
		btn9.setOnClickListener(listener);

		Button btnA = (Button)findViewById(R.id.buttonAsterisk);
		btnA.setOnClickListener(listener);

		Button btnS = (Button)findViewById(R.id.buttonSharp);
		btnS.setOnClickListener(listener);

		// Singleton native library handle used by every key handler to send DTMF.
		m_jni = JNILibrary.getInstance();
	}

	private class KeyClickListener implements View.OnClickListener{
    	/**
    	 * Holds the ToneGenerator tone type of the last key pressed. Values 0 to 9 are the digit
    	 * tones, 10 is star and 11 is pound, matching TONE_DTMF_0 to TONE_DTMF_9, TONE_DTMF_S and
    	 * TONE_DTMF_P.
    	 */
    	int dtmfSoundType = 0;

		@Override
		public void onClick(View v) {

			// Unknown ids fall through to default and change nothing.
			switch( v.getId() ){
	        case R.id.button0:
	            onNo0Click(v);
				dtmfSoundType = 0;
	            break;
	        case R.id.button1:
	            onNo1Click(v);
				dtmfSoundType = 1;
	            break;
	        case R.id.button2:
	            onNo2Click(v);
				dtmfSoundType = 2;
	            break;
	        case R.id.button3:
	            onNo3Click(v);
				dtmfSoundType = 3;
	            break;
	        case R.id.button4:
	            onNo4Click(v);
				dtmfSoundType = 4;
	            break;
	        case R.id.button5:
	            onNo5Click(v);
				dtmfSoundType = 5;
	            break;
	        case R.id.button6:
	            onNo6Click(v);
				dtmfSoundType = 6;
	            break;
	        case R.id.button7:
	            onNo7Click(v);
				dtmfSoundType = 7;
	            break;
	        case R.id.button8:
	            onNo8Click(v);
				dtmfSoundType = 8;
	            break;
	        case R.id.button9:
	            onNo9Click(v);
				dtmfSoundType = 9;
	            break;
	        case R.id.buttonAsterisk:
	            onAsteriskClick(v);
				dtmfSoundType = 10;
	            break;
	        case R.id.buttonSharp:
	            onSharpClick(v);
				dtmfSoundType = 11;
	            break;
	        default:
	            break;
			}
		}
	}
	/**
	 * Plays the given tone type for 100 milliseconds on the generator made in onCreate; it cannot
	 * be used after onStop has released it.
	 */
	private void dtmfSoundPlay(int soundType) {

		tone.startTone(soundType, 100);
	}
	/**
	 * Each digit handler appends the digit's string resource to whatever the number view already
	 * shows, then sends the matching DTMF enum value. The other digit handlers below follow the
	 * same pattern.
	 */
	public void onNo1Click(View view) {

		m_numberView.setText(m_numberView.getText() + ctx.getString(R.string.no1));
		m_jni.DTMF(DTMF.NO1.getValue());
	}
	public void onNo2Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no2) );
		m_jni.DTMF(DTMF.NO2.getValue());
	}
	public void onNo3Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no3) );
		m_jni.DTMF(DTMF.NO3.getValue());
	}
	public void onNo4Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no4) );
		m_jni.DTMF(DTMF.NO4.getValue());
	}
	public void onNo5Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no5) );
		m_jni.DTMF(DTMF.NO5.getValue());
	}
	public void onNo6Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no6) );
		m_jni.DTMF(DTMF.NO6.getValue());
	}
	public void onNo7Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no7) );
		m_jni.DTMF(DTMF.NO7.getValue());
	}
	public void onNo8Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no8) );
		m_jni.DTMF(DTMF.NO8.getValue());
	}
	public void onNo9Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no9) );
		m_jni.DTMF(DTMF.NO9.getValue());
	}
	public void onNo0Click(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.no0) );
		m_jni.DTMF(DTMF.NO0.getValue());
	}
	/**
	 * Star and sharp work the same way, using the STAR and POUND codes.
	 */
	public void onAsteriskClick(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.asterisk) );
		m_jni.DTMF(DTMF.STAR.getValue());
	}
	public void onSharpClick(View view) {

		m_numberView.setText( m_numberView.getText() + ctx.getString(R.string.sharp) );
		m_jni.DTMF(DTMF.POUND.getValue());
	}
	/**
	 * Removes only the last character and sends no DTMF; on empty text it does nothing.
	 */
	public void onDeleteClick(View view) {

		CharSequence number = m_numberView.getText();
		if (!TextUtils.isEmpty(number)) {
			number = number.subSequence(0, number.length() - 1);
			m_numberView.setText(number);
		}
	}

}
