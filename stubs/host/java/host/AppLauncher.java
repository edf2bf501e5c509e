/*
 * Starts the app under Robolectric (the host), as the README describes: TopActivity is launched
 * like the launcher icon does, the main looper runs until the screen settles, and the texts on
 * the screen are printed and the window is drawn to a PNG. Run settings are system properties:
 *   app.sim        the device's SIM line number (default 09011112222)
 *   app.subscriber ACCOUNT,PASSWORD,NUMBER provisioned for that SIM on the service stand-in
 *   app.account    ACCOUNT,PASSWORD signed up earlier on this device (else a fresh install)
 *   app.contacts   the address book: NAME,NUMBER[,starred] entries joined by ";"
 *   app.signup     ACCOUNT,PASSWORD typed into the sign-up screen, then its button pressed
 *   app.menu       rows of the sliding menu to open one after another, e.g. "1,2,3,0"
 *   app.dial       a number typed on the dial pad, then the call button pressed
 *   app.ringin     a number that rings in through the SIP engine stand-in
 *   app.farend     what the far end does then, in turn: answer, refuse:CODE, hangup, quality
 *   app.push       a GCM message, as Google would send it: TYPE[,KEY=VALUE...]
 *   app.screenshot where the PNG goes (default target/screenshot.png)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gcm.GCMBaseIntentService;
import com.lorberex.serversman050.R;
import com.lorberex.serversman050.SPhoneApiInterface;
import com.lorberex.serversman050.TopActivity;
import com.lorberex.serversman050.call.DialingFragment;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		String sim = System.getProperty("app.sim", "09011112222");
		ServiceApiServer server = HostDevice.prepare(sim);
		String[] subscriber = System.getProperty("app.subscriber", "").split(",");
		if (subscriber.length == 3) {
			server.provision(sim, subscriber[0], subscriber[1], subscriber[2], subscriber[2] + "@sip.example", "sip-secret");
		}
		for (String contact : System.getProperty("app.contacts", "").split(";")) {
			String[] fields = contact.split(",");
			if (fields.length >= 2) {
				ContactsStandIn.add(fields[0], null, null, fields.length > 2 && fields[2].equals("starred"), null,
						android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, fields[1]);
			}
		}
		String[] account = System.getProperty("app.account", "").split(",");
		if (account.length == 2) {
			String mac = "00:11:22:33:44:55";
			SPhoneApiInterface.entry(null, account[0], account[1], mac);
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("keyCCAccount", account[0]).putString("keyCCPassword", account[1])
					.putString("macaddress", mac).putString("keyAccount", account[0]).commit();
		}
		Activity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
		settle();
		String[] signup = System.getProperty("app.signup", "").split(",");
		if (signup.length == 2) {
			((EditText)activity.findViewById(R.id.username_save)).setText(signup[0]);
			((EditText)activity.findViewById(R.id.password_save)).setText(signup[1]);
			activity.findViewById(R.id.accountNewBtn).performClick();
			settle();
		}
		String menu = System.getProperty("app.menu", "");
		for (String row : menu.split(",")) {
			if (row.isEmpty()) {
				continue;
			}
			((TopActivity)activity).toggle();
			settle();
			ListView list = (ListView)activity.findViewById(android.R.id.list);
			int position = Integer.parseInt(row.trim());
			list.performItemClick(list.getChildAt(position), position, position);
			settle();
		}
		HostDevice.runStartedServices();
		settle();
		String dial = System.getProperty("app.dial", "");
		for (char c : dial.toCharArray()) {
			int key = c == '0' ? 11 : c == '*' ? 10 : c == '#' ? 12 : c - '0';
			activity.findViewById(activity.getResources().getIdentifier("numBtn" + key, "id", activity.getPackageName())).performClick();
		}
		if (!dial.isEmpty()) {
			activity.findViewById(R.id.callBtn).performClick();
			activity = callScreen(activity);
		}
		String ringIn = System.getProperty("app.ringin", "");
		if (!ringIn.isEmpty()) {
			ShadowJNILibrary.ringIn(ringIn);
			settle();
			activity = callScreen(activity);
		}
		for (String step : System.getProperty("app.farend", "").split(",")) {
			if (step.equals("answer")) {
				ShadowJNILibrary.answer();
			} else if (step.startsWith("refuse:")) {
				ShadowJNILibrary.refuse(Integer.parseInt(step.substring(7)));
			} else if (step.equals("hangup")) {
				ShadowJNILibrary.hangUp();
			} else if (step.equals("quality")) {
				ShadowJNILibrary.qualityAlert();
			}
			settle();
		}
		if (!System.getProperty("app.farend", "").isEmpty()) {
			// The call timer ticks on a java.util.Timer in real time, from a second after the answer.
			runMainLooperFor2Seconds();
		}
		String[] push = System.getProperty("app.push", "").split(",");
		if (!push[0].isEmpty()) {
			Intent message = new Intent(GCMBaseIntentService.ACTION_MESSAGE)
					.setClassName(activity, activity.getPackageName() + ".GCMIntentService").putExtra("type", push[0]);
			for (int i = 1; i < push.length; i++) {
				message.putExtra(push[i].substring(0, push[i].indexOf('=')), push[i].substring(push[i].indexOf('=') + 1));
			}
			activity.startService(message);
			HostDevice.runStartedServices();
			settle();
		}
		System.out.println("---- screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		for (android.app.Notification n : shadowOf((android.app.NotificationManager)activity
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("---- notice: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		String path = System.getProperty("app.screenshot", "target/screenshot.png");
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screenshot: " + path);
	}

	/** Opens the call screen if the app asked for it, as Android would. */
	private static Activity callScreen(Activity current) throws InterruptedException {
		settle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(DialingFragment.class.getName())) {
				Activity call = Robolectric.buildActivity(DialingFragment.class, intent).setup().get();
				settle();
				return call;
			}
		}
		return current;
	}

	private static void settle() throws InterruptedException {
		runMainLooperFor2Seconds();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	private static void runMainLooperFor2Seconds() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
