/*
 * Static entry points that turn call and connection events into screen, history and notice
 * updates. Incoming calls, established calls and call ends are passed to the
 * IncomingActivityHelper singleton. Connection, registration and quality events post notices
 * through PhoneService and keep JNILibrary's initialized and register flags in step.
 */
package phone.fb.arrival;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorberex.serversman050.R;

import phone.fb.JNILibrary;
import phone.fb.Mode;
import phone.fb.PhoneService;
import phone.fb.dial.CallSoundManager;
import phone.fb.history.CallHistoryItem;
import phone.fb.history.HistoryMaker;

public class IncomingHandler {

	public static void incomingCall(String number, int callId) {
		IncomingActivityHelper app = IncomingActivityHelper.getInstance();

		Activity activity = app.getActivity();
		// With no activity registered, the telephony check is skipped and the arrival screen
		// always opens.
		if (activity != null) {
			TelephonyManager telman = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);

			int state = telman.getCallState();
			// While a regular phone call is active or ringing, the incoming call is logged as
			// missed in the history and ended instead of shown.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK
					|| state == TelephonyManager.CALL_STATE_RINGING) {

				HistoryMaker maker = HistoryMaker.getInstance(activity
						.getApplicationContext());
				maker.createItem(number, Mode.ARRIVAL);

				// The item is looked up by number right after createItem adds it, then flagged as
				// an absence.
				CallHistoryItem item = maker.getItem(number);
				item.setIsAbsence(true);

				JNILibrary.getInstance().END(callId);
				return;
			}
		}
		app.startActivity(number, callId);

	}

	public static void endCall(String number, String callId) {
		IncomingActivityHelper app = IncomingActivityHelper.getInstance();
		app.startCallEndActivity(number, callId);
	}

	public static void establishedCall(String number, int callId) {

		CallSoundManager.getInstance().stopCallStart();

		IncomingActivityHelper app = IncomingActivityHelper.getInstance();

		app.startCallActivity(number, callId);
	}

	public static void initialized(boolean isSuccess) {
		JNILibrary.getInstance().setInitialized(isSuccess);

		if (isSuccess) {
			PhoneService.putNotice("ネットワークに接続しました",
					R.drawable.notification_connecting);
		} else {
			PhoneService.putNotice("ネットワーク接続に失敗しました",
					R.drawable.notification_alert);
		}
	}

	public static void registerState(String regState) {

		// A state of "0" counts as registered. Vibration fires only on a change from unregistered
		// to registered, because getRegister is read before the flag is set, so a repeated "0"
		// stays silent.
		if (regState.equals("0")) {
			PhoneService.putNotice("通話可能です", R.drawable.notification_connected);

			// ここでVIBEを流す
			if (!JNILibrary.getInstance().getRegister()) {
				PhoneService.goVibe();
			}
			JNILibrary.getInstance().setRegister(true);

		} else {
			PhoneService.putNotice("通話できません",
					R.drawable.notification_notconnected);
			JNILibrary.getInstance().setRegister(false);
		}
	}

	public static void statusChange(String state, String direction,
			String method, String code) {

		// A locally closed INVITE with a 4xx or 5xx code, for example 486, counts as a failed
		// outgoing call and shows the code with a sound.
		if (state.equals("CALL_STATE_CLOSED") && direction.equals("LOCAL")
				&& method.equals("INVITE")
				&& ((code.startsWith("4") || code.startsWith("5"))) ) {
			PhoneService.showCallFailMessage(code);
			PhoneService.playPupuSound();
		} else if (state.equals("CALL_STATE_INCOMING")
				&& direction.equals("REMOTE")
				&& method.equals("INVITE")) {
			if (code.equals("0")) {
				// ここに音を止めるコードを入れる
			}
		}

	}

	public static void ELconnected() {
		PhoneService.putNotice("お待ちください..", R.drawable.notification_connecting);
	}

	public static void ELdisconnect() {
		// Clears the initialized flag, so a disconnect leaves the same state as
		// initialized(false).
		JNILibrary.getInstance().setInitialized(false);
		PhoneService.putNotice("ネットワークから切断されました",
				R.drawable.notification_notconnected);
	}

	public static void QualityAlert() {
		IncomingActivityHelper.getInstance().showQualityAlert();
	}
}
