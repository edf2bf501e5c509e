/*
 * Starts the app under Robolectric (the host), as the README describes: TopActivity is launched
 * like the launcher icon does, the main looper runs until the screen settles, and the texts on
 * the screen are printed and the window is drawn to a PNG. Run settings are system properties:
 *   app.sim        the device's SIM line number (default 09011112222)
 *   app.subscriber ACCOUNT,PASSWORD,NUMBER provisioned for that SIM on the service stand-in
 *   app.account    ACCOUNT,PASSWORD signed up earlier on this device (else a fresh install)
 *   app.signup     ACCOUNT,PASSWORD typed into the sign-up screen, then its button pressed
 *   app.menu       rows of the sliding menu to open one after another, e.g. "1,2,3,0"
 *   app.screenshot where the PNG goes (default target/screenshot.png)
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorberex.serversman050.R;
import com.lorberex.serversman050.SPhoneApiInterface;
import com.lorberex.serversman050.TopActivity;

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
		System.out.println("---- screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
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

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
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
