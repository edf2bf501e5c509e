/*
 * Keeps one wake lock and one Wi-Fi lock for the app, created from the first activity passed to
 * getInstance. unlock acquires both only once until clearUnlock releases them. Neither lock is
 * reference counted, so a single release undoes them however often acquire ran.
 */
package phone.fb.arrival;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.lorberex.serversman050.R;

import java.lang.reflect.Field;

public class LockManager {

	private static LockManager _inst = null;

	private Activity m_activity;
	private PowerManager.WakeLock m_wakeLock;
	private WifiManager.WifiLock m_wifiLock;
	private KeyguardManager km;
	private KeyguardManager.KeyguardLock m_keyLock;

	private boolean m_isUnlock = false;
	private boolean m_isKeyUnlock = false;

	private LockManager(Activity activity) {
		m_activity = activity;
		
		PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
		// The flags keep the screen fully on, turn it on at acquire, and let it stay lit briefly
		// after release.
		m_wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE,
				m_activity.getString(R.string.label));
		m_wakeLock.setReferenceCounted(false);

		WifiManager wifiManager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
		int currentApi = 0;
		try {
			// API 9以降ならWIFI_MODE_FULL_HIGH_PERFでWifiLock
			Field f = android.os.Build.VERSION.class
					.getDeclaredField("SDK_INT");
			// If the reflective read fails, currentApi stays 0 and the plain WIFI_MODE_FULL lock
			// is used.
			currentApi = (Integer) f.get(null);
		} catch (Exception e) {
			currentApi = 0;
		}

		if (currentApi >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			m_wifiLock = wifiManager.createWifiLock(
					WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.lorberex.serversman050");
		} else {
			m_wifiLock = wifiManager.createWifiLock(
					WifiManager.WIFI_MODE_FULL, "com.lorberex.serversman050");
		}

		m_wifiLock.setReferenceCounted(false);
	}

	public static LockManager getInstance(Activity activity) {
		// The activity argument is used only on the first call. Later calls return the existing
		// instance unchanged.
		if (_inst == null) {
			_inst = new LockManager(activity);
		}
		return _inst;
	}

	//まだ取得していなければWakeLockとWifiLockを取得する
	public void unlock() {
		if (!m_isUnlock) {
			m_wakeLock.acquire();
			m_wifiLock.acquire();
			m_isUnlock = true;
			android.util.Log.d("LockManager", "unlock");
		}
	}

	//ロックをクリアする
	public void clearUnlock() {
		m_wakeLock.release();
		m_wifiLock.release();
		m_isUnlock = false;
		android.util.Log.d("LockManager", "clearUnlock");
	}

	public void cleanup() {
		// Resets the flag without releasing the locks, so the next unlock acquires them again.
		m_isUnlock = false;
	}
}
