/*
 * Tracks the call screen's state in one shared instance and uses it to open the arrival screen,
 * switch it to the in-call view, and end it before stopping the phone service. setContext must run
 * before startActivity or startCallEndActivity, because both use the stored context. Stopping is
 * queued on a handler thread that the constructor builds, so getInstance must run before the
 * static stopPhoneService is called.
 */
package phone.fb.arrival;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lorberex.serversman050.R;
import com.lorberex.serversman050.TopActivity;
import com.lorberex.serversman050.call.DialingFragment;

import java.util.ArrayList;
import java.util.List;

import phone.fb.PhoneService;

public class IncomingActivityHelper {

	private Activity m_activity;
	private Activity m_callActivity;
	private Activity m_phoneActivity;
	private Activity m_dialingActivity;

	private Context m_context;
	/**
	 * Current call state: 0 after construction or setStateInit, then one of the TYPE_ constants
	 * below. TYPE_DIALING is only set through setState.
	 */
	private int m_type = 0;
	private final int TYPE_ARRIVAL = 1;
	private final int TYPE_CALL = 2;
	private final int TYPE_DIALING = 3;
	private final int TYPE_END = 4;
	private static IncomingActivityHelper m_inst = null;
	/**
	 * Numbers whose calls were connected. startCallActivity adds each at most once and
	 * startCallEndActivity removes it.
	 */
	private List<String> m_numbers = new ArrayList<String>();

	private static Handler finishHandler;

	private IncomingActivityHelper() {
		HandlerThread hThread = new HandlerThread("finisher");
		hThread.start();
		// Every message, whatever its content, stops PhoneService on the finisher thread, using
		// the context stored when the message is delivered.
		finishHandler = new Handler(hThread.getLooper()) {
			public void handleMessage(Message msg) {
				m_context.stopService(new Intent(m_context, PhoneService.class));
			}
		};
	}

	public static IncomingActivityHelper getInstance() {
		if (m_inst == null) {
			m_inst = new IncomingActivityHelper();
		}
		return m_inst;
	}

	public void setContext(Context context) {
		m_context = context;
	}

	public Context getContext() {
		return m_context;
	}

	public void setActivity(Activity activity) {
		m_activity = activity;
	}

	public Activity getActivity() {
		return m_activity;
	}

	public void setCallActivity(Activity activity) {
		m_callActivity = activity;
	}

	public Activity getCallActivity() {
		return m_callActivity;
	}

	public void setDialingActivity(Activity activity) {
		m_dialingActivity = activity;
	}

	public Activity getDialingActivity() {
		return m_dialingActivity;
	}

	public void startActivity(String number, int callId) {

		// A live dialing screen is finished first. Both branches then open the same arrival
		// screen.
		if (m_dialingActivity != null && !m_dialingActivity.isFinishing()) {
			m_dialingActivity.finish();
			Intent intent = new Intent(m_context, DialingFragment.class);
			intent.putExtra("NUMBER", number);
			intent.putExtra("ID", callId);
			intent.putExtra("TYPE", "arrive");
			// The stored context may be the phone service's, which needs a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_context.startActivity(intent);
			m_type = TYPE_ARRIVAL;

		} else {
			Intent intent = new Intent(m_context, DialingFragment.class);
			intent.putExtra("NUMBER", number);
			intent.putExtra("ID", callId);
			intent.putExtra("TYPE", "arrive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_context.startActivity(intent);
			m_type = TYPE_ARRIVAL;
		}

	}

	public void startCallEndActivity(String number, String callId) {

		final boolean stopnow;
		// A connected call gets the end display and a stop delayed by 7 seconds. A call that never
		// connected, such as one that rang and was dropped, resets the screen and stops at once.
		if (m_numbers.contains(number)) {
			DialingFragment.displayEnd(callId);
			m_numbers.remove(number);
			stopnow = false;
		} else {
			DialingFragment.setEndState();
			stopnow = true;
		}

		new Thread(new Runnable() {
			public void run() {
				// Preferences are read off the calling thread. With auto-start on, or a boot_from
				// value other than SERVICE or PHONEBOOK, the service is left running.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context.getApplicationContext());
				String mode = pref.getString("boot_from", null);
				boolean isAutoStart = pref.getBoolean(m_context.getApplicationContext().getString(R.string.keyAutoStart), false);

				if (isAutoStart) {
					return;
				}

				if (mode != null && mode.equals("SERVICE")) {
					TopActivity.stopPhoneService(m_context.getApplicationContext(), stopnow);

				} else if (mode != null && mode.equals("PHONEBOOK")) {
					stopPhoneService(m_context.getApplicationContext(), stopnow);

				}
			}
		}).start();

		// This is set before the background thread runs, so getState reports TYPE_END even while
		// the stop is still pending.
		m_type = TYPE_END;
	}

	// PhoneServiceを即時、または7秒後に停止する
	public static void stopPhoneService(Context context, boolean now) {

		if (now) {
			finishHandler.sendEmptyMessage(0);
		} else {
			finishHandler.sendEmptyMessageDelayed(0, 7000);
		}

	}

	public void startCallActivity(String number, int callId) {
		if (!m_numbers.contains(number)) {
			m_numbers.add(number);
		}
		// The previous state picks the display: an answered arrival shows only the counter, an
		// outgoing dial shows the full call view, and other states leave the screen as it is.
		if (m_type == TYPE_ARRIVAL) {
			DialingFragment.displayCall("counteronly");
		} else if (m_type == TYPE_DIALING) {
			DialingFragment.displayCall("call");
		}
		m_type = TYPE_CALL;

	}

	public int getState() {
		return m_type;
	}

	public void setStateInit() {
		m_type = 0;
	}

	public void setState(int state) {
		m_type = state;
	}

	public void showQualityAlert() {
		DialingFragment.qualityAlert();
	}

}
