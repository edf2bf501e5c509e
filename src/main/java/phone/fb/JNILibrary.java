/*
 * Process-wide Java front for the native phone library "fbphone". It keeps a single lazily created
 * instance and two static status flags, initialised and registered, which Java code sets and
 * reads. The native methods declared below are bound to implementations in that loaded library.
 */
package phone.fb;

import android.util.Log;

public class JNILibrary {
	
	private static JNILibrary m_inst;
	
	private static boolean m_initialized = false;
	/**
	 * Both flags are static, so every caller sees the same values regardless of which instance it
	 * holds; TransparentDialing polls m_registered.
	 */
	private static boolean m_registered = false;
	
	private JNILibrary(){
		android.util.Log.w("JNILibrary", "==>> Create new Instance" + String.valueOf(m_initialized));
	}
	
	static{
		// The static block runs when the class is first initialised, so the library is loaded
		// before any native method can be called; if it is missing, class initialisation fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("fbphone");
	}
	
	public static JNILibrary getInstance(){
		if(m_inst==null){
			android.util.Log.w("JNILibrary", "Create New JNILibrary instance!");
			m_inst = new JNILibrary();
		}
		android.util.Log.w("JNILibrary", "==>> JNILibrary initialized :"+String.valueOf(m_initialized) );
		return m_inst;
	}
	
	public void setInitialized(boolean initialized){
		android.util.Log.w("JNILibrary", "setInitialized "+String.valueOf(initialized));
		m_initialized = initialized;
	}
	
	public boolean isInitialized(){
		return m_initialized;
	}
	
	public void setRegister(boolean regstate){
		m_registered = regstate;
	}
	
	public boolean getRegister(){
		return m_registered;
	}
		
	//JNI native methods
	public native String unimplementedStringFromJNI();
	public native String INIT(String uniqueId,
							  String displayName,
							  String userName,
							  String account,
							  String password,
							  String broker,
							  String elServerIp,
							  String elServerPort,
							  String remoteUAAddr,
							  int remoteUAPort,
							  String sipUsername,
							  String sipDomain,
							  String sipPassword,
							  int codec,
							  boolean numberDisplay,
							  int useUdp);
	public native String FINALIZE();
	public native int CALL(String fullUrl, String key, String mode);
	public native String END(int cid);
	public native String DTMF(int digit);
	public native String RECV(int cid);
	public native void RECONNECT(boolean force, int useUdp);
	public native void SPEAKER(int on);
	public native void MUTE(boolean mute);
	public native void setAECMode(int option, int tail_length, int delay_length);
	public native void EXIT();
}
