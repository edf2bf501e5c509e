/*
 * Shows an in-call keypad. Each key button appends its character to the number display and sends
 * that key's DTMF code to the native library, while delete only trims the display. The layout's
 * address-book button is hidden. JNILibrary is fetched once in onCreate, and every key handler
 * depends on it.
 */
package phone.fb.dial;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorberex.serversman050.R;

import phone.fb.JNILibrary;

public class KeypadActivity extends Activity {

    /**
     * Holds every key typed so far; the click handlers below are the only code that changes it.
     */
    protected TextView      m_numberView;
    private JNILibrary		m_jni;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial);

        m_numberView = (TextView)findViewById(R.id.number);

        /*
         * アドレス帳登録ボタンは表示しない
         */
        Button buttonAdd = (Button)findViewById(R.id.buttonAdd);
        buttonAdd.setVisibility(View.GONE);

        m_jni = JNILibrary.getInstance();
    }

    /**
     * Each digit handler does the same two steps: a string resource supplies the displayed
     * character, and the DTMF constant supplies the code passed to m_jni.DTMF. For example, key 1
     * appends the no1 string and sends 1.
     */
    public void onNo1Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no1));
        m_jni.DTMF(DTMF.NO1.getValue());
    }

    public void onNo2Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no2));
        m_jni.DTMF(DTMF.NO2.getValue());
    }

    public void onNo3Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no3));
        m_jni.DTMF(DTMF.NO3.getValue());
    }

    public void onNo4Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no4));
        m_jni.DTMF(DTMF.NO4.getValue());
    }

    public void onNo5Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no5));
        m_jni.DTMF(DTMF.NO5.getValue());
    }

    public void onNo6Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no6));
        m_jni.DTMF(DTMF.NO6.getValue());
    }

    public void onNo7Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no7));
        m_jni.DTMF(DTMF.NO7.getValue());
    }

    public void onNo8Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no8));
        m_jni.DTMF(DTMF.NO8.getValue());
    }

    public void onNo9Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no9));
        m_jni.DTMF(DTMF.NO9.getValue());
    }

    public void onNo0Click(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.no0));
        m_jni.DTMF(DTMF.NO0.getValue());
    }

    /**
     * Star sends 10 and pound, below, sends 11, the codes DTMF places after the digits.
     */
    public void onAsteriskClick(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.asterisk));
        m_jni.DTMF(DTMF.STAR.getValue());
    }

    public void onSharpClick(final View view) {
        m_numberView.setText(m_numberView.getText() + getString(R.string.sharp));
        m_jni.DTMF(DTMF.POUND.getValue());
    }

    /**
     * Trims the display only; no tone or native call is made, so digits already sent stay sent.
     */
    public void onDeleteClick(final View view) {
        CharSequence number = m_numberView.getText();
        // Nothing happens on an empty display, so subSequence never gets an end index of -1.
        if(!TextUtils.isEmpty(number)) {
            // Drops the last character, for example "123" becomes "12".
            number = number.subSequence(0, number.length()-1);
            m_numberView.setText(number);
        }
    }
}
