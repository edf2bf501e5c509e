/*
 * Runs a long-lived Android service that reads connection and call settings from the default
 * SharedPreferences, hands them to the JNILibrary singleton and keeps one status notification
 * under a fixed id. onCreate shows a connecting notice, initializes the library, schedules a
 * one-time 180-second self-stop check and registers a connectivity receiver that asks the library
 * to reconnect when the active network type changes. onStartCommand records the launch mode and
 * auto-start flag that the stop check reads when it fires. The static helpers for notices, toasts,
 * the looping tone and vibration use the application Context saved in onCreate, so they need the
 * service to have been created first.
 */
package phone.fb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lorberex.serversman050.LogUtil;
import com.lorberex.serversman050.R;
import com.lorberex.serversman050.call.WindowChooser;

import java.io.IOException;

import phone.fb.arrival.IncomingActivityHelper;

public class PhoneService extends Service {
	/**
	 * Holds the PHONE_BOOTSEQ extra of the latest start intent; "TOP" or "BOOT" keeps the
	 * 180-second check from stopping the service.
	 */
	private String mode = "";
	private static final Handler m_handler = new Handler();
	public static final int NOTIFICATION_ID = 1199;
	/**
	 * Gates putNotice and putNoticeAutoCancel: it is set true in onCreate and false during
	 * shutdown, so later status updates are dropped; removeNotice is not gated.
	 */
	private static boolean mNotifyEnable = true;
	private static JNILibrary m_jni;
	/**
	 * Set in onCreate; every static helper without a Context parameter depends on it.
	 */
	private static Context ctx;
	/**
	 * Set only by callEstablished and reset nowhere here; once true, the stop check no longer
	 * stops the service.
	 */
	private static boolean touchProcess = false;
	private static MediaPlayer m_mp; 
	
	private static BroadcastReceiver br;
	/**
	 * Registering for CONNECTIVITY_ACTION delivers the current sticky state at once, so the first
	 * broadcast only records the network type.
	 */
	private static boolean isFirstLaunch = true;
	
	private static boolean isAutoStart = false;

	/**
	 * Type name of the last connected network, such as WIFI or MOBILE, compared on each broadcast
	 * to detect a switch.
	 */
	private static String network_type_keep = "";

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		//優先度を上げる
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		mNotifyEnable = true;
		
		ctx = this.getApplicationContext();
		
		//着信画面表示用のContextをセット
		IncomingActivityHelper.getInstance().setContext(ctx);
		
		//通知の出力。
		putNotice(getApplicationContext(),"接続を開始しました..",R.drawable.notification_connecting);
		
		//ライブラリの初期化
		initJNILibrary();

		
		//180秒間何も操作しなければ終了
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if( !mode.equals("TOP") &&  !mode.equals("BOOT") && !touchProcess && !isAutoStart ){
					LogUtil.d("PhoneService","stopSelf executed..");
					stopSelf();
				}
			}}, 180000);
			
		//回線再接続機能の実装。
		reconnectEmotionlink();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent,flags,startId);

		LogUtil.d("PhoneService", "***START phone service.");
		
		if (intent != null) {
			// A null intent leaves the previous mode in place.
			this.mode = intent.getStringExtra("PHONE_BOOTSEQ");
		}
		
		//跳び先情報を保存。
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Persists the mode under boot_from; commit writes synchronously.
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("boot_from", mode);
		edit.commit();
		
		//自動起動の場合は終了させないようにする。
		isAutoStart = pref.getBoolean(ctx.getString(R.string.keyAutoStart), false);
				
		// Asks the system to recreate the service if its process is killed; such a restart may
		// pass a null intent, which the check above handles.
		return START_STICKY_COMPATIBILITY;
	}

	@Override	
	public void onDestroy() {
		LogUtil.d("PhoneService","***STOP phone service.");
		
		//ブロードキャストを開放
    	unregisterReceiver(br);
		
		disableJNILibrary();
		
		System.gc();
		
		super.onDestroy();
		// Ends the whole app process after the library shutdown, not just this service.
		System.exit(0);
	}
	
	private void disableJNILibrary(){
		// Posted while mNotifyEnable is still true; the final offNotify(Context) removes it
		// because removal is not gated.
		offNotify(getApplicationContext(),"バッテリー消費ゼロモードへ移行します...");

		mNotifyEnable = false;
		if(m_jni != null){
			
			//初期化済みフラグの解除
			m_jni.setInitialized(false);
			m_jni.setRegister(false);
			
			//JNIの終了処理
			m_jni.FINALIZE();
			Log.i("PhoneService","FINALIZE");
			//更にJNIを終了
			m_jni.EXIT();
			Log.i("PhoneService","EXIT");
		}

		offNotify(getApplicationContext());
	}
	
	private void initJNILibrary(){
        //AndroidのSharedPreferencesから設定情報取得。
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys yield null and go straight into INIT; only the codec ("1") and the number
        // display flag (true) have defaults.
        String displayName = sp.getString(getString(R.string.keyDisplayName), null);
        String userName = sp.getString(getString(R.string.keyUserName), null);
        String account = sp.getString(getString(R.string.keyAccount), null);
        String password = sp.getString(getString(R.string.keyPassword), null);
        String broker = sp.getString(getString(R.string.keyBroker), null);
        String elserverip = sp.getString(getString(R.string.keyELServerIP), null);
        String elserverport = sp.getString(getString(R.string.keyELServerPORT), null);
        String codec = sp.getString(getString(R.string.keyCodec), "1");
        String uniqueId = sp.getString(getString(R.string.keyUniqueID), null);
        String remoteUAAddr = sp.getString(getString(R.string.keyRemoteUA), null);
        int remoteUAPort = sp.getInt(getString(R.string.keyRemoteUAPort), 0);
        String sipUsername = sp.getString(getString(R.string.keySipUsername), null);
        String sipDomain = sp.getString(getString(R.string.keySipDomain), null);
        String sipPassword = sp.getString(getString(R.string.keySipPassword), null);

        boolean isNumberDisplay = sp.getBoolean(getString(R.string.keyNumberDisplay), true);
        
		//文字列をintに変換。
		int codecInt = Integer.parseInt(codec);
		String pref_aec_mode = sp.getString(getString(R.string.keyWebrtc), "-1");
		
		// The default "-1" selects the echo-canceller-off branch below.
		int v_pref_aec_mode = Integer.parseInt(pref_aec_mode);
		
		int use_udp = isUseUDP();
		
		m_jni = JNILibrary.getInstance();
		
		//webrtc aec設定
		int aec_mode = 5;
		int webrtc_aecm_mode = 3;
		int webrtc_aecm_delay = 300;
		
		if( v_pref_aec_mode < 0 ){
			aec_mode = 0;
		}else{
			//設定値の番号をそのままAECMモードとして使う
			webrtc_aecm_mode = v_pref_aec_mode;
		}
	
		Log.d("PhoneService","AEC="+aec_mode+",AECMODE="+webrtc_aecm_mode);
		
		m_jni.setAECMode(aec_mode,webrtc_aecm_mode, webrtc_aecm_delay);
		
		//ライブラリの初期化
		String result_jni = m_jni.INIT(
				uniqueId,
				displayName,
				userName,
				account,
				password,
				broker,
				elserverip,
				elserverport,
				remoteUAAddr,
				remoteUAPort,
				sipUsername,
				sipDomain,
				sipPassword,
				codecInt,
				isNumberDisplay,
				use_udp
		);
		Log.i("PhoneService","INIT:"+result_jni);		
	}
	
	/**
	 * Returns 0 (TCP) only when the network-mode preference, which defaults to true, is on and
	 * Wi-Fi is connected; otherwise it returns 1. For example, with the preference on but only
	 * mobile data available, the result is 1.
	 */
	private int isUseUDP(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isUseTCP = sp.getBoolean(getString(R.string.keyNetworkMode), true);
		
		int use_udp = 1;
		if( isUseTCP ){
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(ni.isConnected()){
				LogUtil.d("PhoneService","WIFI-TCP-MODE");
				use_udp = 0; //WIFI
			}
		}
		return use_udp;
	}

	/**
	 * Posts an ongoing notice with the connecting icon rather than removing one; the one-argument
	 * overload removes it.
	 */
	public static void offNotify(Context ctx ,String msg){	
		putNotice(ctx,msg,R.drawable.notification_connecting);
	}
	
	public static void offNotifyAutoCancel(Context ctx, String msg){
		putNoticeAutoCancel(ctx,msg,R.drawable.notification_connected);
	}

	/**
	 * Relies on the stored application context, so it only works after onCreate.
	 */
	public static void goNotify(String msg, boolean online){
		goNotify(ctx,msg,online);
	}
	
	/**
	 * 接続状態に応じたアイコンで通知を行う。
	 * @param ctx
	 * @param msg
	 * @param online
	 */
	public static void goNotify(Context ctx,String msg, boolean online){
		int drawable = 0;
		if( online ){
			drawable = R.drawable.notification_connected;
		}else{
			drawable = R.drawable.notification_notconnected;
		}
		
		putNotice(ctx,msg,drawable);
	}
	
	public static void offNotify(Context ctx){
		removeNotice(ctx);
	}
	
	//通知の共通化
	private static Notification createNotification(Context ctx, String message, int drawable, boolean autocancel) {
        Notification notification = new Notification(drawable, message, System.currentTimeMillis());
        // Tapping any notice opens WindowChooser; request code 0 and flags 0 make each call reuse
        // the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, WindowChooser.class), 0);
	    notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), message, contentIntent);
	    // Auto-cancel notices disappear when tapped; the others stay ongoing and survive a
	    // clear-all.
	    if (autocancel) {
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    } else {
	        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	    }
	    notification.number = 0;
	    return notification;
	}
	
	private static Notification createNotification(Context ctx, String message, int drawable) {
		return createNotification(ctx, message, drawable, false);
	}
	
	/**
	 * メッセージを通知する
	 * 
	 * @param message
	 * @param drawable
	 */
	public static void putNotice(Context ctx,String message, int drawable){
		if(mNotifyEnable){
			NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
			Notification notification = createNotification(ctx, message, drawable);
			// Every notice shares NOTIFICATION_ID, so each call replaces the previous one instead
			// of stacking.
			nm.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * 通知を削除する
	 */
	public static void removeNotice(Context ctx){
		NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	public static void putNotice(String message, int drawable){
		putNotice(ctx,message,drawable);
	}

	public static void putNoticeAutoCancel(Context ctx, String message, int drawable){
		if(mNotifyEnable){
			NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
			Notification notification = createNotification(ctx, message, drawable, true);
			nm.notify(NOTIFICATION_ID, notification);
		}
	}

    /**
     * Codes 480, 404 and 486 get their own messages and any other code gets the generic one, each
     * with the code appended, so "503" yields the generic text followed by "(503)". The toast is
     * posted through the shared Handler.
     */
    public static void showCallFailMessage(final String code){
    	m_handler.post(new Runnable() {
    		@Override
    		public void run() {
    			String msg;
    			if(code.equals("480")){
    				msg = ctx.getString(R.string.error480)+"("+code+")";
    			}else if(code.equals("404")){
    				msg = ctx.getString(R.string.error404)+"("+code+")";
    			}else if(code.equals("486")){
    				msg = ctx.getString(R.string.errorBusy)+"("+code+")";
    			}else{
    				msg = ctx.getString(R.string.errorCantCall)+"("+code+")";
    			}
        		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        	    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        	    toast.show();
    		}});
    }

    public static void callEstablished(){
    	touchProcess = true;
    }

	//呼び出し音を鳴らす。
	public static void playPupuSound() {
		try {
			//音を鳴らす
			m_mp = new MediaPlayer();
			m_mp.setDataSource(ctx, Uri.parse("android.resource://"+ctx.getPackageName()+"/"+R.raw.pupu));
			m_mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			//繰り返し再生
			m_mp.setLooping(true);
			
			//音再生準備
			m_mp.prepare();

			//再生
			m_mp.start();
 	  } catch(IOException e) {
 		 // Failure shows a toast, but the stop task is still scheduled.
 		 e.printStackTrace();
         Toast toast = Toast.makeText(ctx, ctx.getString(R.string.errorSoundStart), Toast.LENGTH_SHORT);
    	 toast.setGravity(Gravity.CENTER, 0, 0);
    	 toast.show();
 	  }
    	//3秒後に音をとめる
    	m_handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			stopPupuSound();
    		}}, 3000);
    }
    
    private static void stopPupuSound() {
    	// Stops and releases the player only while it is still playing; afterwards m_mp is null,
    	// so later calls do nothing.
    	if( m_mp != null ){
    		if(m_mp.isPlaying()){
    			m_mp.stop();
    			m_mp.release();
    			m_mp = null;
    		}
    	}
    }
    
    /**
     * 通信の切断を検知して再接続を行う。
     */
    private void reconnectEmotionlink(){
    	// Example: the first broadcast stores WIFI; a later connected MOBILE broadcast calls
    	// RECONNECT and stores MOBILE; a repeat of the same type only updates the stored name. A
    	// disconnect posts the "cannot call" notice and leaves the stored type unchanged, so
    	// regaining that same type afterwards triggers no RECONNECT.
    	br = new BroadcastReceiver(){
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo ni = cm.getActiveNetworkInfo();

    			boolean isConnected = false;

    			//通信可能な操作を行う。
    			if( ni != null && ni.isConnected() ){
    				isConnected = true;
    			}

    			if(isFirstLaunch){
    				isFirstLaunch = false;
    				//初回は発火しないようにする。
    				LogUtil.d("PhoneService","EL Reconnect cancel because firstLaunch.");
    				//現在のモードを保存
    				network_type_keep = (ni != null) ? ni.getTypeName() : "";
    				return;
    			}
    			
    			//モード毎に処理を変更する。
   				String network_type = (ni != null) ? ni.getTypeName() : "";
   				if( isConnected ){
   					if(!network_type.equals(network_type_keep)){
   						// Recomputed so the transport follows the new network; for example,
   						// switching to Wi-Fi with the TCP preference on gives 0.
   						int use_udp = isUseUDP();
   						//ＪＮＩライブラリに再接続要求を行う。
   						JNILibrary.getInstance().RECONNECT(true,use_udp);
   						LogUtil.d("PhoneService","EL Reconnect start!");
   						//モード更新
   						network_type_keep = network_type; 
   					}else{
   						//モード更新
   						network_type_keep = network_type;
   					}
   				}else{
    				LogUtil.d("PhoneService","EL can't Reconnect because Network is unavailable!");
   					//通知表示
					PhoneService.putNotice("通話できません",R.drawable.notification_notconnected);
   				} 
    		}
    	};
    	//ブロードキャスト登録
    	registerReceiver(br, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 設定が有効ならバイブを鳴らす。
     */
    public static void goVibe(){
    	// The vibration preference defaults to on when unset.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

		boolean isVibe = sp.getBoolean(ctx.getString(R.string.keyVibe), true);
		
		if(isVibe){
			Vibrator vib =(Vibrator)ctx.getSystemService(VIBRATOR_SERVICE);
			//振動パターン(調整中)
			long pattern[] = {50,200,200,200};
	    	vib.vibrate(pattern,-1);
		}
    }

}
