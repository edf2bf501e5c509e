/*
 * Runs one call screen through the incoming-ringing, outgoing-dialing and in-call phases, then a
 * closing phase that records history, plays an end sound and may fetch the call charge. onCreate
 * picks the phase from the TYPE intent extra, drives the native call library through JNILibrary,
 * and installs a static Handler. The static methods displayCall, displayEnd and setEndState let
 * other code move the screen between phases by posting typed messages to that handler, so they
 * depend on onCreate having run. m_dialog_type tracks the phase and steers the back key,
 * notifications and onPause. The audio mode, proximity sensor, receivers and timers taken along
 * the way are released in onDestroy.
 */
package com.lorberex.serversman050.call;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.lorberex.serversman050.KeypadDialog;
import com.lorberex.serversman050.LogUtil;
import com.lorberex.serversman050.R;
import com.lorberex.serversman050.SPhoneApiInterface;
import com.lorberex.serversman050.TopActivity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import phone.fb.AbstractNotifyActivity;
import phone.fb.JNILibrary;
import phone.fb.Mode;
import phone.fb.NotifyControler;
import phone.fb.PhoneService;
import phone.fb.arrival.IncomingActivityHelper;
import phone.fb.arrival.LockManager;
import phone.fb.dial.CallSoundManager;
import phone.fb.error.ErrorHandler;
import phone.fb.history.AddressbookManager;
import phone.fb.history.CallHistoryItem;
import phone.fb.history.HistoryMaker;

/**
 * 発信、着信、通話中の表示を行う
 */
public class DialingFragment extends AbstractNotifyActivity implements SensorEventListener {

	private static final int _OUTPUT_DEVICE_LOUDSPEAKER = 0;
	private static final int _OUTPUT_DEVICE_EARPIECE = 1;

	/**
	 * Static so the static entry points can reach the most recently created screen; each onCreate
	 * overwrites both.
	 */
	private static Context ctx;
	private static Handler m_handler;
	private CallSoundManager m_soundMng;
	private AudioManager m_audioManager;
	private MediaPlayer m_mp;
	private Vibrator m_vibe;
	private MediaPlayer m_ringTone;
	private CallTimerTask m_callTimerTask;
	private boolean m_isMute = false;
	/**
	 * Elapsed call seconds, incremented on the main thread by CallTimerTask and saved as the
	 * history length in endTask.
	 */
	private long m_second = 0;
	/**
	 * Hour shown before mm:ss once the call reaches 3600 seconds; it starts at 1 because it is
	 * only displayed from the first full hour onward.
	 */
	private long m_hour = 1;
	private String m_number;
	private int m_callId;
	private Timer m_timer;
	private TextView m_timeView;
	private TextView m_chargeView;
	private LinearLayout m_buttonLayout;
	private ImageButton m_endButton;
	/**
	 * Static so displayEnd can set it without an instance; once true, the end and decline buttons
	 * only close the screen instead of sending another END.
	 */
	private static boolean m_isCallEnd = false;
	/**
	 * Cleared only by onAnswerButtonClick; endTask stores it as the history item's absence flag,
	 * so outgoing calls keep it true.
	 */
	private boolean m_isMissed = true;
	private boolean m_isVibe = false;
	private HistoryMaker m_historyMaker;

	private String m_start_type;
	/**
	 * Holds one of the TYPE_ constants below; it is 0, the outgoing value, until onCreate sets it.
	 */
	private int m_dialog_type = 0;

	private final static int TYPE_OUTGOING = 0;
	private final static int TYPE_INCOMING = 1;
	private final static int TYPE_ONCALL = 2;
	private final static int TYPE_ENDCALL = 3;

	/**
	 * Shared tone generator on the voice-call stream; onCreate releases the previous instance
	 * before creating a new one, and the establish and quality tones play through it.
	 */
	private static ToneGenerator tone;
	private ProgressDialog m_prog;
	private GetChargeThread m_thread;
	private static final String _PARAM_RESULT = "result";
	private static final String _PARAM_CHARGE = "charge";

	private StopBroadcastListener stopReceiver;
	private boolean m_isStopRegistered = false;
	private final Handler m_finish_handler = new Handler();
	private boolean m_isEnd = false;
	private String m_who;

	private SensorManager mSensorManager;
	private PowerManager pm;
	private PowerManager.WakeLock mProximityWakeLock;
	private boolean mRegisteredSensor;
	private String sip_callId;
	private SimpleDateFormat m_format;
	private static int m_savedAudioMode;

	private String mModelType = Build.MODEL;
	private HomeButtonHandler mHomeHandler;

	private boolean m_isHide = false;
	private Bitmap avatarBitmap = null;
	/**
	 * Set by HomeButtonHandler; when true, onDestroy asks TopActivity to finish three seconds
	 * later.
	 */
	private boolean m_force_stop = false;
	/**
	 * Guards onAnswerButtonClick so a repeated tap does not send RECV twice.
	 */
	private boolean m_is_answered = false;

	private boolean USE_STRICT_MODE = false;

	// 機種別近接センサ閾値設定（基本値は５）
	float PROXIMITY_THRESHOLD = 5.0f;

	/**
	 * The audio mode is saved before any change and the tone generator is rebuilt first. The
	 * phase-specific branch runs before the shared views, sound manager and message handler are
	 * set up, so arrivalTask and dialingTask cannot rely on m_handler or m_buttonLayout. ctx is
	 * assigned before avatarDisplay starts its lookup thread, which reads it.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		if (USE_STRICT_MODE) {
			StrictMode.enableDefaults();
		}

		super.onCreate( savedInstanceState );

		setContentView( R.layout.call_main );

		PhoneService.callEstablished();

		m_isCallEnd = false;
		m_isMissed = true;
		m_force_stop = false;

		FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );

		// 自動スクリーンロックがかかっていたとしても解除する
		LockManager.getInstance( this ).unlock();

		// スクリーンロック関連
		screenUnlock();

		IncomingActivityHelper.getInstance().setContext( this );
		IncomingActivityHelper.getInstance().setActivity( this );
		IncomingActivityHelper.getInstance().setDialingActivity( this );

		ctx = this;

		m_audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		m_savedAudioMode = m_audioManager.getMode();
		if ( tone != null ) {
			tone.release();
		}
		tone = new ToneGenerator( AudioManager.STREAM_VOICE_CALL, 100 );

		Intent intent = getIntent();
		m_start_type = intent.getStringExtra("TYPE");

		// Only "arrive" and "dialing" are handled, and the intent must carry a TYPE extra. An
		// incoming call uses the headset audio path when a wired headset or usable Bluetooth audio
		// is present, and ringtone mode otherwise.
		if ( m_start_type.equals( "arrive" ) ) {

			if( m_audioManager.isWiredHeadsetOn() || canBluetooth() ) {
				m_audioManager.setMode( getAudioHackHeadsetMode() );
			} else {
				m_audioManager.setMode( getAudioHackTypeRingTone() );
			}

			m_dialog_type = TYPE_INCOMING;

			String intentNumber = intent.getStringExtra( "NUMBER" );
			m_callId = intent.getIntExtra( "ID", 0 );

			m_number = intentNumber;
			// Normalises the caller number before it is shown and stored. For example
			// "00312345678" becomes "0312345678", and "01840312345678" also becomes "0312345678".
			// The "00" rule is tested first.
			if( intentNumber.startsWith( "00" ) ) {
				m_number = intentNumber.replaceFirst( "00", "0" );
			} else if(intentNumber.startsWith( "01840" ) ) {
				m_number = intentNumber.replaceFirst( "01840", "0" );
			}

			LinearLayout ll = (LinearLayout)findViewById( R.id.buttonLayout_arrive );
			ll.setVisibility( View.VISIBLE );
			// Locks the answer button for 2.5 seconds right after the ring screen appears.
			disableAnsButtonSec();

			setStatusLabel( getString( R.string.arrivalLabel ) );

			arrivalTask();
			FlurryAgent.logEvent( "IncomingCall" );

		} else if( m_start_type.equals( "dialing" ) ) {

			m_audioManager.setMode( getAudioHackHeadsetMode() );

			m_dialog_type = TYPE_OUTGOING;
			IncomingActivityHelper.getInstance().setState( 3 );

			// The dialled number comes from the intent data through PhoneNumberUtils, not from an
			// extra.
			m_number = PhoneNumberUtils.getNumberFromIntent( intent, ctx );

			RelativeLayout ll = (RelativeLayout)findViewById( R.id.buttonLayout_call );
			ll.setVisibility( View.VISIBLE );

			setStatusLabel( getString( R.string.dialInitLabel ) );
			dialingTask();
			FlurryAgent.logEvent( "OutgoingCall" );
		}

		// m_who starts as the raw number and avatarDisplay replaces it in the background, so a
		// notification shown before the lookup finishes uses the number.
		m_who = m_number;
		avatarDisplay();

		mRegisteredSensor = false;
		mSensorManager = (SensorManager)ctx.getSystemService( Context.SENSOR_SERVICE );

		m_buttonLayout = (LinearLayout)findViewById( R.id.buttonLayout );
		m_endButton = (ImageButton)findViewById( R.id.buttonEnd );

		m_soundMng = CallSoundManager.getInstance();
		m_soundMng.setIsMute( false );
		m_soundMng.setIsSpeaker( false );
		m_notifyCtrl = NotifyControler.getInstance( this );

		// Runs on the main thread and is where phase changes from other code take effect.
		// "immediate" (posted on answer) and "call" both switch to in-call audio with the voice
		// stream soloed and show the call buttons. "call" also starts the duration timer one
		// second later and plays the connect tone, while "counteronly" only starts the timer and
		// the tone. "end" shows the end layout and runs endTask, and "end_state" runs
		// endTaskAbsence without changing the layout. Every message must carry a type, or the
		// equals call fails.
		m_handler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage( final Message msg ) {

				LogUtil.d( "DialingFragment", "message receive." );
				if ( msg.getData().getString( "type" ).equals( "immediate" ) ) {
					m_audioManager.setMode( getAudioHackCall() );
					m_audioManager.setStreamSolo( AudioManager.STREAM_VOICE_CALL, true );
					m_dialog_type = TYPE_ONCALL;
					changeButtonCall();

				} else if ( msg.getData().getString( "type" ).equals( "call" ) ) {
					m_audioManager.setMode( getAudioHackCall() );
					m_audioManager.setStreamSolo( AudioManager.STREAM_VOICE_CALL, true );
					m_dialog_type = TYPE_ONCALL;
					changeButtonCall();

					m_handler.postDelayed( new Runnable() {
						@Override
						public void run() {
							callTask();
						}
					}, 1000 );
					establishTone();

				} else if ( msg.getData().getString( "type" ).equals( "end" ) ) {
					String sip_callId = msg.getData().getString( "sip_callId" );
					m_dialog_type = TYPE_ENDCALL;
					changeButtonEnd();
					endTask( sip_callId );

				} else if ( msg.getData().getString( "type" ).equals( "counteronly" ) ) {
					callTask();
					establishTone();

				} else if ( msg.getData().getString( "type" ).equals( "end_state" ) ) {
					m_dialog_type = TYPE_ENDCALL;
					endTaskAbsence();
				}
			}
		};

		stopReceiver = new StopBroadcastListener();
		// The SCO-state and home receivers are registered here and unregistered in onDestroy;
		// stopReceiver is only created here and is registered later by onUserLeaveHint.
		ctx.registerReceiver( bluetoothStateReceiver, new IntentFilter( AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED ) );

		mHomeHandler = new HomeButtonHandler();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );
		registerReceiver( mHomeHandler, iFilter );
	}

	// 応答ボタンをN秒ほど無効化させる（着信時のみ）
	private void disableAnsButtonSec() {
		// Shows a disabled, grey answer button for 2500 ms, then restores its label and
		// background. The left padding is captured first and re-applied after each background
		// change, because setting a background resource can replace a view's padding; top, right
		// and bottom are set to zero.
		final Button ansbtn = (Button)findViewById( R.id.buttonAnswer );
		final int padd = ansbtn.getPaddingLeft();

		ansbtn.setEnabled( false );
		ansbtn.setText( "準備中" );
		ansbtn.setBackgroundResource( R.drawable.btn_arr_ans_gray );
		ansbtn.setPadding( padd, 0, 0, 0 );

		Handler reEnableHandler = new Handler();
		reEnableHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				ansbtn.setEnabled( true );
				ansbtn.setText( "応答" );
				ansbtn.setBackgroundResource( R.drawable.btn_arr_ans );
				ansbtn.setPadding( padd, 0, 0, 0 );
			}
		}, 2500 );
	}

	// 終了ボタンをN秒ほど無効化させる
	private void disableEndButtonSec() {
		// Keeps the end button disabled for 1000 ms each time changeButtonCall shows the call
		// layout.
		final ImageButton endbtn = (ImageButton)findViewById( R.id.buttonEnd );
		endbtn.setEnabled( false );

		Handler reEnableHandler = new Handler();
		reEnableHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				endbtn.setEnabled( true );
			}
		}, 1000 );
	}

	/**
	 * ProximityScreenOffWakeLockを使用可かどうかの判定を行う
	 * 非公開APIのため、getDeclaredMethod等で動的にフラグを取得する
	 */
	private void proximityLockInit() {
		// Reflection reads the supported wake-lock flags and the PROXIMITY_SCREEN_OFF_WAKE_LOCK
		// constant, and the wake lock is created once and only when that bit is supported. Any
		// exception leaves mProximityWakeLock null, which makes onSensorChanged fall back to the
		// overlay. The lock is not reference-counted, so one release undoes any number of
		// acquires.
		try {
			pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
			@SuppressWarnings("rawtypes")
			Class pmClass = pm.getClass();
			@SuppressWarnings("unchecked")
			Method method = pmClass.getDeclaredMethod( "getSupportedWakeLockFlags" );
			int supportedFlags = (Integer)method.invoke(pm);
			int proximityScreenOffWakeLock = (Integer)PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);

			if( ( supportedFlags & proximityScreenOffWakeLock ) != 0 ) {
				if ( mProximityWakeLock == null ) {
					mProximityWakeLock = pm.newWakeLock( proximityScreenOffWakeLock, "com.lorberex.serversman050.call" );
					mProximityWakeLock.setReferenceCounted( false );
				}
			}

		} catch ( Exception e ) {
			// getDeclaredMethod,get で例外を投げる可能性がある
			// 例外は握りつぶしてフラグが取れない＝WakeLock制御を行わないようにする
		}
	}

	private void setStatusLabel( String status ) {
		// Writes into the same view that CallTimerTask and endTask use for the duration, so a
		// status label is replaced once the timer ticks.
		TextView label = (TextView)findViewById( R.id.time );
		label.setText( status );
	}

	private void avatarDisplay() {
		// The address-book lookup runs on a new thread, and each view change is posted back
		// through this Handler, created on the calling main thread. A found contact name replaces
		// m_who, and a photo id above zero loads a bitmap shown as a square as wide as the
		// display. With no contact, a number equal to "anonymous" in any letter case gets a fixed
		// label. A support-centre number gets its fixed name over both, and the label is set last.
		final Handler mHandler = new Handler();

		new Thread( new Runnable() {
			@Override
			public void run() {
				// 着信相手の電話帳登録データを取得する
				CallHistoryItem item = new CallHistoryItem( -1, -1, m_number, null, -1, false, false );
				AddressbookManager.searchKanaByNumber( ctx, m_number, item );
				if ( item.getName() != null ) {
					m_who = item.getName();

					long photoId = item.getPhotoId();
					if ( photoId > 0 ) {
						LogUtil.d( "ArrivalActivity:onCreate", "photoId=" + photoId );

						avatarBitmap = AddressbookManager.getPhoto( ctx, photoId );
						if ( avatarBitmap != null ) {
							mHandler.post( new Runnable() {
								@Override
								public void run() {
									Display d = getWindowManager().getDefaultDisplay();

									ImageView image = (ImageView)findViewById( R.id.image );
									image.setLayoutParams( new LinearLayout.LayoutParams( d.getWidth(), d.getWidth() ) );
									image.setImageBitmap( avatarBitmap );
								}
							} );
						}
					} else {
						LogUtil.d( "ArrivalActivity:onCreate", "no photo" );
					}
				} else {
					if ( m_number.toLowerCase().equals( "anonymous" ) ) {
						m_who = "非通知";
					}
				}

				// サポートセンターの場合は登録名で固定
				if ( SPhoneApiInterface.isSupportCenterNumber( m_number ) ) {
					m_who = getString( R.string.supportCenterName );
				}

				mHandler.post( new Runnable() {
					@Override
					public void run() {
						TextView numberView = (TextView)findViewById( R.id.number );
						numberView.setText( m_who );
					}
				} );
			}
		} ).start();
	}

	/**
	 * Chooses ringing from the system ringer mode and three preferences: vibration and sound
	 * default to on, and the silent-mode override defaults to off. Normal mode rings and vibrates
	 * as the preferences allow. Silent mode does either only with the override on. Vibrate mode
	 * vibrates as preferred but rings only with the override, and any other ringer mode does
	 * neither. The ARRIVAL history item is created here so endTask and endTaskAbsence can find it
	 * by number.
	 */
	private void arrivalTask() {
		m_vibe = (Vibrator)getSystemService( VIBRATOR_SERVICE );
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
		boolean isVibe = sp.getBoolean( getString( R.string.keyVibe ), true );
		boolean isSound = sp.getBoolean( getString( R.string.keyArrivalSound ), true );
		boolean isCancelSilent = sp.getBoolean( getString( R.string.keyAudioModeSetting ), false );

		AudioManager audioMng = (AudioManager)getSystemService( AUDIO_SERVICE );

		int mode = audioMng.getRingerMode();
		switch ( mode ) {
			case AudioManager.RINGER_MODE_NORMAL:
				playRingTone( isSound );
				vibration( isVibe );
				break;
			case AudioManager.RINGER_MODE_SILENT:
				if ( isCancelSilent ) {
					playRingTone( isSound );
					vibration( isVibe );
				}
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				if ( isCancelSilent ) {
					playRingTone( isSound );
				}
				vibration( isVibe );
				break;
		}

		m_historyMaker = HistoryMaker.getInstance( this );
		m_historyMaker.createItem( m_number, Mode.ARRIVAL );
	}

	/**
	 * With no saved ringtone preference, the system default ringtone URI is used. The stream
	 * follows the output: the voice-call stream when a wired headset or usable Bluetooth audio is
	 * present, the alarm stream when the silent-mode override is on, and the ring stream
	 * otherwise. The tone loops until stopRingtone; on any failure the player is released and
	 * nulled, and a centred toast reports it.
	 */
	private void playRingTone( boolean isSound ) {
		if ( isSound ) {
			try {
				m_ringTone = new MediaPlayer();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
				boolean isCancelSilent = sp.getBoolean( getString( R.string.keyAudioModeSetting ), false );
				String ringStr = sp.getString( getString( R.string.keyRingTone ), null );
				Uri ringUri;
				if ( ringStr == null ) {
					ringUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
				} else {
					ringUri = Uri.parse( ringStr );
				}

				m_ringTone.setDataSource( ctx, ringUri );
				if( m_audioManager.isWiredHeadsetOn() || canBluetooth() ) {
					m_ringTone.setAudioStreamType( AudioManager.STREAM_VOICE_CALL );
				} else {
					if ( isCancelSilent ) {
						m_ringTone.setAudioStreamType( AudioManager.STREAM_ALARM );
					} else {
						m_ringTone.setAudioStreamType( AudioManager.STREAM_RING );
					}
				}
				m_ringTone.setLooping( true );
				m_ringTone.prepare();
				m_ringTone.start();

			} catch ( Exception e ) {
				e.printStackTrace();
				m_ringTone.release();
				m_ringTone = null;
				Toast toast = Toast.makeText( this, getString( R.string.errorSoundStart ), Toast.LENGTH_SHORT );
				toast.setGravity( Gravity.CENTER, 0, 0 );
				toast.show();
			}
		}
	}

	private void callTask() {
		// Starts the duration counter. The view and mm:ss format are assigned after scheduling,
		// before the first tick one second later. m_second is not reset here, so counting
		// continues from its current value.
		m_callTimerTask = new CallTimerTask();
		m_timer = new Timer( true );
		// The first tick comes one second after the start and then every second; the Timer is a
		// daemon so it does not keep the process alive, and endTask or onDestroy cancels it.
		m_timer.schedule( m_callTimerTask, 1000, 1000 );
		m_timeView = (TextView)findViewById( R.id.time );
		m_format = new SimpleDateFormat( "mm:ss" );
		m_format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}

	// 発信処理
	private void dialingTask() {

		// Places the call only when no call notification is showing. With number display on, the
		// dialled string is "0" plus the number, so "312345678" gives "0312345678". With it off,
		// numbers already starting with 184 or 186 get only the "0", and others get "0184" in
		// front, giving "0184312345678". The string goes in as both number arguments of CALL, with
		// the remote user agent in brackets, and the returned id is kept for END. This local
		// m_notifyCtrl hides the field of the same name.
		NotifyControler m_notifyCtrl = NotifyControler.getInstance( this );

		if ( !m_notifyCtrl.isNotify() ) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
			String remoteUA = sp.getString( getString( R.string.keyRemoteUA ), getString( R.string.defaultRemoteUA ) );
			String number;

			boolean isNumberDisplay = sp.getBoolean( getString( R.string.keyNumberDisplay ), true );
			if ( isNumberDisplay ) {
				number = "0" + m_number;
			} else {
				if ( m_number.startsWith( "184" ) ) {
					number =  "0" + m_number;
				} else if ( m_number.startsWith( "186" ) ) {
					number = "0" + m_number;
				} else {
					number =  "0" + "184" + m_number;
				}
			}

			// callIDを保持
			m_callId = JNILibrary.getInstance().CALL(number,number,"[" + remoteUA + "]");

			HistoryMaker.getInstance( this ).createItem( m_number, Mode.DIAL );
		}
	}

	private void endTask( final String sip_callId ) {
		// Runs when the call ends, with its sip call id. It plays the looping end sound, writes
		// the missed flag and the elapsed seconds into the caller's history item, stops the timer,
		// shows the final duration and inserts the item. With the charge preference on (the
		// default), a spinner shows while GetChargeThread fetches the charge, and its result
		// handler schedules the finish; otherwise the screen finishes after three seconds. The
		// call id is saved as the previous call id in both cases.
		m_audioManager.setMode( AudioManager.MODE_CURRENT );

		ringSound();

		final HistoryMaker maker = HistoryMaker.getInstance( this );
		CallHistoryItem item = maker.getItem( m_number );

		// When no history item exists for this number, the update, the duration display and the
		// insert are all skipped.
		if ( item != null ) {
			item.setIsAbsence( m_isMissed );
			item.setLengthSecond( (int)m_second );

			maker.updateItem( item );
		}

		if ( m_timer != null ) {
			m_timer.cancel();
			m_timer = null;
		}

		TextView timeView = (TextView)findViewById( R.id.time );
		if ( item != null ) {
			int second = item.getLengthSecond();
			Date date = new Date( second * 1000 );
			SimpleDateFormat format = new SimpleDateFormat( "mm:ss" );
			format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
			// Hours are taken separately because mm:ss wraps every hour: 3725 seconds gives hour 1
			// and "02:05", shown as "1:02:05".
			int hour = second / 3600;
			String time = format.format( date );

			if ( hour > 0 ) {
				time = String.valueOf( hour ) + ":" + time;
			}

			timeView.setText( time );
			try {
				maker.insertItem(  m_number ,false );
			} catch ( Exception e ) {
				e.printStackTrace();
				ErrorHandler.showErrorDialog( this, e );
			}
		}

		// Clears the call notification and its stop receiver here too, for a call that ended while
		// the screen was hidden.
		NotifyControler nc = NotifyControler.getInstance( this );
		if ( nc.isNotify() ) {
			nc.clearNotify();
			unregisterStopReceiver();
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( ctx );
		boolean getCharge = sp.getBoolean( getString( R.string.keyGetCharge ), true );
		if ( getCharge ) {
			m_chargeView = (TextView)findViewById( R.id.charge );
			m_thread = new GetChargeThread( sip_callId, sp.getString( getString( R.string.keyCCAccount ), null ) );
			m_prog = new ProgressDialog( this );
			m_prog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			m_prog.setMessage( getString( R.string.msgGetCharge ) );
			m_prog.show();
			m_thread.start();
			// isShowCharge is reset to false each time a charge fetch starts.
			sp.edit().putBoolean( "isShowCharge", false ).commit();
		} else {
			m_finish_handler.postDelayed( mEndActivity, 3000 );
		}
		sp.edit().putString( getString( R.string.keyPrevCallId ), sip_callId ).commit();
	}

	private void endTaskAbsence() {

		final HistoryMaker maker = HistoryMaker.getInstance( this );
		CallHistoryItem item = maker.getItem( m_number );
		String timestamp = Long.toString( System.currentTimeMillis() );

		if ( item != null ) {
			if ( ( item.getId() == Mode.ARRIVAL.getValue()) && ( item.getIsAbsence() ) ) {
				NotifyControler nc = NotifyControler.getInstance( this );
				if ( nc.isNotify() ) {
					nc.clearNotify();
				}
				nc.showNotifyAbsence( avatarBitmap, m_who, timestamp );
			}

			try {
				maker.insertItem( m_number, true );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		m_finish_handler.postDelayed( mEndActivity, 2000 );
	}



	/**
	 * Pattern {1000, 1000} with repeat index 0 waits one second, vibrates one second and repeats
	 * from the start until stopRingtone cancels it.
	 */
	private void vibration( boolean isVibe ) {
		if ( isVibe ) {
			m_isVibe = true;
			long[] pattern = { 1000, 1000 };
			m_vibe.vibrate( pattern, 0 );
		}
	}

	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy ) {
	}

	/**
	 * Turns proximity readings into screen blanking. The threshold drops from 5.0 to 1.0 for three
	 * listed models or when the user preference forces it, and it stays lowered for later events.
	 * A reading counts as near when it is at least 0, below the threshold and below the sensor's
	 * maximum range. One listed model inverts the result.
	 */
	@Override
	public void onSensorChanged( SensorEvent sensorEvent ) {
		LogUtil.d( "DialingFragment", "model:" + mModelType );
		LogUtil.d( "DialingFragment", "sensor value =>" +  sensorEvent.values[0] );

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isProximityRevert = sp.getBoolean( getString( R.string.keyProximity ), false );

		// 特定機種または設定で強制指定されている場合は閾値を1.0に設定する
		if ( mModelType.equals( "101DL" ) ) {
			PROXIMITY_THRESHOLD = 1.0f;

		} else if ( mModelType.equals( "IS11PT" ) ) {
			PROXIMITY_THRESHOLD = 1.0f;

		} else if ( mModelType.equals( "GS01" ) ) {
			PROXIMITY_THRESHOLD = 1.0f;

		} else if ( isProximityRevert ) {
			LogUtil.d( "DialingFragment", "proxymity FORCE threashold set to 1.0" );
			PROXIMITY_THRESHOLD = 1.0f;
		}

		LogUtil.d( "DialingFragment", "proxymity resolution:" +  sensorEvent.sensor.getResolution() );
		LogUtil.d( "DialingFragment", "proxymity range:" +  sensorEvent.sensor.getMaximumRange() );

		// 最大値が0の場合は100とみなす
		float maxrange = sensorEvent.sensor.getMaximumRange();
		// With threshold 5.0 and maximum range 5.0, a reading of 0 is near and 5.0 is far, since
		// 5.0 is not below either limit. When the range is reported as 0 and taken as 100, only
		// the threshold decides.
		if ( maxrange == 0.0 )
			maxrange = 100.0f;

		// P-01Dは近接センサのONとOFFを逆に扱う
		final boolean sensor = (sensorEvent.values[0] >= 0) && (sensorEvent.values[0] < PROXIMITY_THRESHOLD) &&
				(sensorEvent.values[0] < maxrange);

		boolean active;
		if ( mModelType.equals( "P-01D" ) ) {
			active = !sensor;
		} else {
				active = sensor;
		}

		// Near hides the buttons and either acquires the proximity wake lock or, without one, goes
		// full-screen and shows the lock overlay; far reverses this. The wake lock is released
		// through reflection with RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY, and a failure there is only
		// logged.
		synchronized ( this ) {

			if( active ) {

				LogUtil.d( "DialingActivity", "近接センサON" );
				m_buttonLayout.setVisibility( View.INVISIBLE );
				m_endButton.setVisibility( View.INVISIBLE );

				if( mProximityWakeLock != null ) {

					if( !mProximityWakeLock.isHeld() ){
						mProximityWakeLock.acquire();
					}

				} else {

					getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
					( (LinearLayout)findViewById( R.id.lockOverlay ) ).setVisibility( View.VISIBLE );
				}

			} else {

				LogUtil.d( "DialingActivity", "近接センサOFF" );
				m_buttonLayout.setVisibility( View.VISIBLE );
				m_endButton.setVisibility( View.VISIBLE );

				if( mProximityWakeLock != null ) {

					try {
						Method releasePM = mProximityWakeLock.getClass().getDeclaredMethod( "release", new Class[]{ int.class } );
						releasePM.invoke( mProximityWakeLock, PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY );
					}
					catch( Exception e ) {
						Log.e( "DialingFragment", e.toString() );
					}

				} else {

					getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
					( (LinearLayout)findViewById( R.id.lockOverlay ) ).setVisibility( View.GONE );
				}
			}
		}
	}

	/**
	 * When the activity is relaunched from the recent-tasks list, TopActivity is started instead
	 * and this instance finishes.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();

		if ( ( getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) {
			LogUtil.d("DialingFragment", "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");

			Intent intent = new Intent(DialingFragment.this, TopActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Returning to the screen clears the call notification and its stop receiver. The proximity
	 * listener is registered only if it is not already, using the first proximity sensor; with
	 * none, mRegisteredSensor stays false. Speakerphone is re-applied from CallSoundManager, and
	 * when the speaker is on, the toggle is checked and the headset-path audio mode is set first.
	 */
	@Override
	public void onResume() {
		super.onResume();

		m_isHide = false;

		if ( m_notifyCtrl.isNotify() ) {
			m_notifyCtrl.clearNotify();
			unregisterStopReceiver();
		}

		LogUtil.d( "DialingFragment", "?????? call onResume()" );

		if ( !mRegisteredSensor ) {
			List<Sensor> sensors = mSensorManager.getSensorList( Sensor.TYPE_PROXIMITY );
			if ( sensors.size() > 0 ) {
				Sensor sensor = sensors.get( 0 );
				mRegisteredSensor = mSensorManager.registerListener( this, sensor, SensorManager.SENSOR_DELAY_FASTEST );
			}
		}

		if ( m_soundMng.isSpeaker() ) {
			ToggleButton speakerTgl = (ToggleButton)findViewById( R.id.button3 );
			speakerTgl.setChecked( true );
			m_audioManager.setMode(getAudioHackHeadsetMode());
			m_audioManager.setSpeakerphoneOn( true );
		} else {
			m_audioManager.setSpeakerphoneOn( false );
		}

	}

	/**
	 * The sensor is unregistered only when onUserLeaveHint has marked the screen hidden. In the
	 * end phase, pausing while not already finishing stops the end sound, resets the incoming-call
	 * helper and closes the screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.d( "DialingFragment", "onPause" );

		if ( mRegisteredSensor && m_isHide) {
			LogUtil.d( "DialigFragment", "unregister sensor listener" );
			mSensorManager.unregisterListener( this );
			mRegisteredSensor = false;
		}

		if ( m_dialog_type == TYPE_ENDCALL ) {

			if( isFinishing() ) {
				// 終了処理中なので何もしない
			} else {
				stopSound();
				IncomingActivityHelper.getInstance().setStateInit();
				finish();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.d( "DialingFragment", "onStop()" );

	}

	/**
	 * Undoes what the screen acquired: the receivers, the duration timer, Bluetooth SCO, the wake
	 * lock, the sensor listener, the notification and stop receiver, the voice-stream solo, the
	 * mute and speaker flags, the audio mode (back to MODE_NORMAL), speakerphone, ringtone and
	 * vibration, the lock-related window flags and the analytics session. If the home receiver
	 * flagged a forced stop, TopActivity's finish handler gets an empty message three seconds
	 * later.
	 */
	@Override
	public void onDestroy() {
		LogUtil.d( "DialingFragment", "onDestroy" );

		if ( mHomeHandler != null ) {
			unregisterReceiver( mHomeHandler );
		}

		if ( m_timer != null ) {
			m_timer.cancel();
			m_timer = null;
		}

		unregisterReceiver( bluetoothStateReceiver );

		if ( m_audioManager.isBluetoothScoOn() ) {
			m_audioManager.setBluetoothScoOn( false );
			m_audioManager.stopBluetoothSco();
		}

		if ( mProximityWakeLock != null ) {
			mProximityWakeLock.release();
		}

		if ( mRegisteredSensor ) {
			 mSensorManager.unregisterListener( this );
			 mRegisteredSensor = false;
		}

		if ( m_notifyCtrl.isNotify() ) {
			m_notifyCtrl.clearNotify();
			unregisterStopReceiver();
		}

		m_audioManager.setStreamSolo( AudioManager.STREAM_VOICE_CALL, false );

		m_soundMng.setIsMute( false );
		m_soundMng.setIsSpeaker( false );

		AudioManager am = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		am.setMode( AudioManager.MODE_NORMAL );
		am.setSpeakerphoneOn( false );

		IncomingActivityHelper.getInstance().setStateInit();

		stopRingtone();

		LockManager.getInstance( this ).clearUnlock();

		// スクリーンロック関連
		screenLock();

		FlurryAgent.onEndSession( this );

		if ( m_force_stop ) {
			TopActivity.finishHandler.sendEmptyMessageDelayed( 0, 3000 );
		}

		System.gc();

		super.onDestroy();
	}

	/**
	 * Stops and releases only players that are playing; a player that is not playing is left as
	 * is. Vibration is cancelled whenever a vibrator was obtained.
	 */
	private void stopRingtone() {
		if ( m_mp != null && m_mp.isPlaying() ) {
			m_mp.stop();
			m_mp.release();
			m_mp = null;
		}

		if ( m_ringTone != null && m_ringTone.isPlaying() ) {
			m_ringTone.stop();
			m_ringTone.release();
			m_ringTone = null;
		}

		if ( m_vibe != null  ) {
			m_vibe.cancel();
		}
	}

	/**
	 * Bluetooth and speakerphone exclude each other. On one listed model, or while speakerphone is
	 * on, the toggle is reset and a toast explains why. Otherwise SCO is switched to the opposite
	 * of its current state. bluetoothStateReceiver unchecks the toggle again when SCO reports
	 * disconnected.
	 */
	public void onBluetoothButtonClick( View view ) {

		if ( mModelType.equals( "SH-06E" ) ) {

			ToggleButton tb = (ToggleButton)view;
			tb.setChecked( false );
			Toast toast = Toast.makeText( ctx, "ご利用の端末ではBluetoothを有効にできません。", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

		} else if ( m_audioManager.isSpeakerphoneOn() ) {
			ToggleButton tb = (ToggleButton)view;
			tb.setChecked( false );
			Toast toast = Toast.makeText( ctx, "スピーカーモード利用中はBluetoothにできません。", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

		} else {
			if ( m_audioManager.isBluetoothScoOn() ) {
				m_audioManager.setBluetoothScoOn( false );
				m_audioManager.stopBluetoothSco();
			} else {
				m_audioManager.setBluetoothScoOn( true );
				m_audioManager.startBluetoothSco();
			}
		}
	}

	/**
	 * Flips the native mute and CallSoundManager's flag together; onCreate and onDestroy reset the
	 * flag to false.
	 */
	public void onMuteButtonClick( View view ) {
		if ( m_soundMng.isMute() ) {
			JNILibrary.getInstance().MUTE( false );
			m_soundMng.setIsMute( false );
		} else {
			JNILibrary.getInstance().MUTE( true );
			m_soundMng.setIsMute( true );
		}
	}

	/**
	 * With SCO on, the speaker toggle is reset with a toast. Otherwise speakerphone and
	 * CallSoundManager's speaker flag are flipped together, and onResume restores the speaker from
	 * that flag.
	 */
	public void onSpeakerButtonClick( View view ) {

		AudioManager am = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		if ( am.isBluetoothScoOn() ) {
			ToggleButton tb = (ToggleButton)view;
			tb.setChecked( false );
			Toast toast = Toast.makeText( ctx, "Bluetooth利用中はスピーカーモードにできません。", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

		} else if ( am.isSpeakerphoneOn() ) {
			am.setSpeakerphoneOn( false );
			m_soundMng.setIsSpeaker( false );
		} else {
			am.setSpeakerphoneOn( true );
			m_soundMng.setIsSpeaker( true );
		}
	}

	/**
	 * Shows the keypad dialog through the static handler's queue, with the static context as its
	 * owner.
	 */
	public void onKeypadButtonClick( View view ) {
		m_handler.post( new Runnable() {
			@Override
			public void run() {
				KeypadDialog keypad = new KeypadDialog( ctx );
				keypad.show();
			}
		} );
	}

	/**
	 * The first press sets m_isCallEnd and sends END for the current call id. A later press, or a
	 * press after displayEnd has set the flag, only finishes the screen.
	 */
	public void onEndButtonClick( View view ) {
		LogUtil.d( "DialingFragment", "onEndButtonClick" );

		if( m_isCallEnd ) {
			LogUtil.d( "DialingFragment", "onEndButtonClick: already terminated." );
			finish();
			return;
		}

		m_isCallEnd = true;
		JNILibrary.getInstance().END( m_callId );
		if ( m_isEnd ) {
			finish();
		} else {
			m_isEnd = true;
		}
	}

	/**
	 * When the user leaves during a live phase, a notification labelled by phase is shown and
	 * stopReceiver is registered, so the notification's stop event ends the call through
	 * onEndButtonClick. m_isHide is set in every phase, so onPause drops the sensor listener;
	 * onResume clears the flag.
	 */
	@Override
	public void onUserLeaveHint() {

		if ( m_dialog_type != TYPE_ENDCALL ) {
			if ( m_dialog_type == TYPE_OUTGOING ) {
				m_notifyCtrl.showNotify(getString(R.string.notify_dial), m_who, avatarBitmap);
			} else if ( m_dialog_type == TYPE_INCOMING ) {
				m_notifyCtrl.showNotify(getString(R.string.notify_arrival), m_who, avatarBitmap);
			} else if ( m_dialog_type == TYPE_ONCALL ) {
				m_notifyCtrl.showNotify(getString(R.string.notify_call), m_who, avatarBitmap);
			}
			registerReceiver( stopReceiver, new IntentFilter( NotifyControler.NOTIFY_STOP_EVENT ) );
			m_isStopRegistered = true;
		}
		m_isHide = true;
	}

	// The notification may have been shown by another call screen, whose receiver this one
	// never registered.
	private void unregisterStopReceiver() {
		if ( m_isStopRegistered ) {
			unregisterReceiver( stopReceiver );
			m_isStopRegistered = false;
		}
	}

	/**
	 * Clears the missed flag, stops ringing and vibration, sends RECV and posts "immediate", which
	 * switches the audio mode and layout; the duration timer is not started here.
	 */
	public void onAnswerButtonClick(View view) {
		if (!m_is_answered) {
			m_is_answered = true;
			m_isMissed = false;
			stopRingtone();
			JNILibrary.getInstance().RECV(m_callId);
			displayCall("immediate");
		}
	}

	/**
	 * Marks the call missed, stops ringing and sends END. A later press after the call is marked
	 * ended only finishes the screen.
	 */
	public void onDeclineButtonClick( View view ) {

		if( m_isCallEnd ) {
			LogUtil.d( "DialingFragment", "onDeclineButtonClick : already terminated." );
			finish();
			return;
		}

		m_isCallEnd = true;
		m_isMissed = true;
		stopRingtone();
		JNILibrary.getInstance().END(m_callId);
	}

	public void onCloseButtonClick( View view ) {
		finish();
	}

	/**
	 * The back key never reaches the default handling. A press is swallowed. A release in the end
	 * phase stops charge delivery, dismisses the spinner and finishes; in any other phase it shows
	 * a phase-specific toast. Other keys go to super.
	 */
	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {

		// DOWN時処理（先行処理側）
		if(event.getAction() == KeyEvent.ACTION_DOWN) {

			switch ( event.getKeyCode() ) {
				case KeyEvent.KEYCODE_BACK:
					return false;
				default :
					break;
			}
			// UP時処理（後方処理なし）
		} else if(event.getAction() == KeyEvent.ACTION_UP){

			// 戻るボタン押下時に補足メッセージを表示し、処理を抑止
			switch ( event.getKeyCode() ) {
				case KeyEvent.KEYCODE_BACK:
					{
						if ( m_dialog_type == TYPE_ENDCALL ) {
							if ( m_thread != null ) {
								m_thread.setIsRunning( false );
							}
							if ( m_prog != null ) {
								m_prog.dismiss();
							}
							finish();
							return false;
						}
						int msgid = 0;
						if ( m_dialog_type == TYPE_OUTGOING ) {
							msgid = R.string.errorDialingBack;
						} else if ( m_dialog_type == TYPE_INCOMING ) {
							msgid = R.string.errorArrivalBack;
						} else if ( m_dialog_type == TYPE_ONCALL ) {
							msgid = R.string.errorCallingBack;
						}

						Toast toast = Toast.makeText( this, msgid, Toast.LENGTH_SHORT );
						toast.setGravity( Gravity.CENTER, 0, 0 );
						toast.show();
					}
					return false;
				default :
					break;
			}
		}

		// 上記以外のキーイベントは後方処理で対応しておく
		return super.dispatchKeyEvent( event );
	}

	/**
	 * Queues a typed message for the handler installed by onCreate; it can be called from any
	 * thread, but m_handler must already exist.
	 */
	public static void displayCall( String mode ) {
		LogUtil.d( "DialingFragment", "displayCall(" + mode + ")" );

		Message msg = new Message();
		msg.getData().putString( "type", mode );
		m_handler.sendMessage( msg );
	}

	public static void displayEnd( String sip_callId ) {
		// Sets the static end flag at once, before the message is handled, so end and decline taps
		// from then on only close the screen; the sip call id travels in the bundle to endTask.
		m_isCallEnd = true;
		LogUtil.d( "DialingFragment", "displayEnd()" );

		Message msg = new Message();
		Bundle bundle = msg.getData();
		bundle.putString( "type", "end" );
		bundle.putString( "sip_callId", sip_callId );
		m_handler.sendMessage( msg );
	}

	public static void setEndState() {
		// Queues "end_state", which runs endTaskAbsence without switching to the end layout.
		Log.d( "DialingFragment", "setEndState()" );

		Message msg = new Message();
		msg.getData().putString( "type", "end_state" );
		m_handler.sendMessage( msg );
	}

	public void changeButtonCall() {
		// Shows only the in-call layout and locks the end button for a second.
		LinearLayout arrive_l = (LinearLayout)findViewById( R.id.buttonLayout_arrive );
		RelativeLayout call_l = (RelativeLayout)findViewById( R.id.buttonLayout_call );
		LinearLayout end_l = (LinearLayout)findViewById( R.id.buttonLayout_end );

		arrive_l.setVisibility( View.GONE );
		call_l.setVisibility( View.VISIBLE );
		end_l.setVisibility( View.GONE );

		disableEndButtonSec();
	}

	public void changeButtonEnd() {
		// Shows only the end layout and sets the status to the end label.
		LinearLayout arrive_l = (LinearLayout)findViewById( R.id.buttonLayout_arrive );
		RelativeLayout call_l = (RelativeLayout)findViewById( R.id.buttonLayout_call );
		LinearLayout end_l = (LinearLayout)findViewById( R.id.buttonLayout_end );

		arrive_l.setVisibility( View.GONE );
		call_l.setVisibility( View.GONE );
		end_l.setVisibility( View.VISIBLE );

		setStatusLabel( getString( R.string.dialEndLabel ) );
	}

	private void ringSound() {

		// Plays the bundled end sound from a raw-resource URI on the voice-call stream, looping
		// until stopSound or stopRingtone releases it. Only IOException is caught, and a toast
		// reports it.
		try {
			m_mp = new MediaPlayer();
			m_mp.setDataSource( this, Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.e_end ) );
			m_mp.setAudioStreamType( AudioManager.STREAM_VOICE_CALL );
			m_mp.setLooping( true );
			m_mp.prepare();
			m_mp.start();
		} catch ( IOException e ) {
			e.printStackTrace();
			Toast toast = Toast.makeText( this, getString( R.string.errorSoundStart ), Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();
		}
	}

	private void stopSound() {
		// Called from onPause in the end phase to silence the looping end sound before closing.
		if ( m_mp != null && m_mp.isPlaying() ) {
			m_mp.stop();
			m_mp.release();
			m_mp = null;
		}
	}

	private boolean canBluetooth() {
		// Returns true only when all of these hold: a default adapter exists and is enabled; a
		// bonded device advertises the audio service or is a wearable headset, car audio or
		// hands-free device; the stored BTSTATE preference is true; and SCO is available outside a
		// call. The loop stops at the first matching device, and the preference read does not
		// depend on which device matched.
		boolean hasConnected = false;

		BluetoothAdapter btAdapter;
		try {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if( btAdapter == null ) {
				return false;
			}
		}catch( RuntimeException e ) {
			return false;
		}

		if( btAdapter.isEnabled() ) {
			Set<BluetoothDevice> pair = btAdapter.getBondedDevices();
			for( BluetoothDevice device : pair ) {
				BluetoothClass btClass = device.getBluetoothClass();
				if( btClass != null ) {
					int deviceClass = btClass.getDeviceClass();

					if( btClass.hasService( BluetoothClass.Service.AUDIO ) ||
							deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
							deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
							deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ) {

						SharedPreferences pref = ctx.getSharedPreferences( "bluetoothstateholder", Context.MODE_PRIVATE );
						hasConnected = pref.getBoolean( "BTSTATE", false );
						break;
					}
				}
			}
		}

		return ( hasConnected && m_audioManager.isBluetoothScoAvailableOffCall() );
	}

	// スクリーンロックをはずす
	private void screenUnlock() {
		// Lets the call screen show over the keyguard and dismiss it; screenLock clears the same
		// two flags in onDestroy.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
	}

	// スクリーンロックをかける
	private void screenLock() {
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
	}

	// 一部機種では着信時のオーディオモードを変更しない
	private int getAudioHackTypeRingTone () {
		// Three listed models keep the current audio mode while ringing; every other model
		// switches to MODE_RINGTONE.
		String device = mModelType;
		boolean ret = ( device.equals ( "SC-02B" ) ||
				device.equals ( "GT-I9000" ) ||
				device.equals ( "SBM009SH" ) );

		return ( ret ? AudioManager.MODE_CURRENT : AudioManager.MODE_RINGTONE );
	}

	// 一部機種では通話時のオーディオモードを変更しない
	private int getAudioHackCall () {
		// Five listed models keep the current mode during a call; others take the mode from
		// getEnabledMode.
		String device = mModelType;
		boolean ret = ( device.equals ( "ISW11F" )     ||
				device.equals ( "F-05D" )      ||
				device.equals ( "P-02E" )      ||
				device.equals ( "007HW" )      ||
				device.equals ( "SH-06E" ) );

		return ( ret ? AudioManager.MODE_CURRENT : getEnabledMode() );
	}

	private boolean useAudioHackHeadsetMode () {
		String device = mModelType;

		return ( device.equals("ISW11F") ||
				 device.equals("F-05D")  ||
				 device.equals("007HW") );
	}

	private int getAudioHackHeadsetMode () {
		// Applies the same rule to the headset and outgoing path with four of the five call-mode
		// models; the fifth switches mode here.
		String device = mModelType;
		return ( ( device.equals("ISW11F") || device.equals("F-05D") || device.equals( "007HW" ) ||
		           device.equals( "SH-06E" ) ) ?
				 AudioManager.MODE_CURRENT : getEnabledMode() );
	}

	private int getEnabledMode () {
		LogUtil.d( "DialingFragment", "getEnabledMode():" +  android.os.Build.VERSION.SDK_INT);

		// MODE_IN_COMMUNICATION exists from API 11 (Honeycomb); older releases keep the current
		// mode.
		return ( ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_CURRENT );
	}

	public static void qualityAlert() {
		// Shows a long, vertically centred toast on the main thread, then starts a 500 ms
		// congestion tone on a new thread through the shared ToneGenerator.
		m_handler.post( new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText( ctx, "通信状態に問題があります", Toast.LENGTH_LONG );
				toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
				toast.show();
				qualityAlertSound();
			}
		} );
	}

	public static void qualityAlertSound() {

		new Thread( new Runnable() {
			@Override
			public void run() {
				tone.startTone( ToneGenerator.TONE_SUP_CONGESTION, 500 );
			}
		} ).start();
	}

	public static void establishTone() {
		// Uses the same pattern for the 500 ms confirm tone played by the "call" and "counteronly"
		// messages.
		m_handler.post( new Runnable() {
			@Override
			public void run() {
				establishSound();
			}
		} );
	}

	public static void establishSound() {
		new Thread( new Runnable() {
			@Override
			public void run() {
				tone.startTone( ToneGenerator.TONE_SUP_CONFIRM, 500 );
			}
		} ).start();
	}

	/**
	 * Ticks on the Timer thread but does all counting and view updates on the main thread through
	 * m_handler. From 3600 seconds, m_hour is shown in front: 3600 shows "1:00:00", and at 7199
	 * "1:59:59" is shown before m_hour becomes 2, so 7200 shows "2:00:00".
	 */
	private class CallTimerTask extends TimerTask {
		@Override
		public void run() {
			m_handler.post( new Runnable() {
				@Override
				public void run() {
					m_second++;
					// m_second counts whole seconds since the timer started; multiplying by 1000
					// gives milliseconds for Date, and only the minute and second fields are
					// formatted in UTC, so no time-zone offset affects "mm:ss".
					Date date = new Date( m_second * 1000 );
					String timeStr = m_format.format( date );
					if ( m_second >= 3600 ) {
						timeStr = String.valueOf( m_hour ) + ":" + timeStr;
						if ( m_format.format( date ).equals( "59:59" ) ) {
							m_hour++;
						}
					}
					m_timeView.setText( timeStr );
				}
			} );
		}
	}

	/**
	 * Fetches the call charge off the main thread and reports a single result string to
	 * m_charge_handler. Status 200 gives "success" with the charge. Status 400 maps result codes
	 * 201 and 204 to their own results and other codes to "err_other", as any other status does. A
	 * JSON error gives "err_exception", and a null response gives "err_network". resultCode is
	 * read before the status is checked, so a response without it takes the exception path even
	 * with status 200.
	 */
	private class GetChargeThread extends Thread {

		private String m_callId;
		private String m_account;
		private boolean m_isRunning = true;

		public GetChargeThread( String callId, String account ) {
			m_callId = callId;
			m_account = account;
		}

		@Override
		public void run() {
			final Message msg = new Message();
			Bundle bundle = msg.getData();
			JSONObject response = SPhoneApiInterface.getCharge( m_callId, m_account );

			if ( response != null ) {
				try {
					String successCode = response.getJSONObject( "status" ).getString( "statusCode" );
					String resultCode = response.getString( "resultCode" );
					if ( successCode.equals( "200" ) ) {
						String charge = response.getString( "charge" );
						bundle.putString( _PARAM_RESULT, "success" );
						bundle.putString( _PARAM_CHARGE, charge );
					} else if ( successCode.equals( "400" ) ) {
						if ( resultCode.equals( "201" ) ) {
							bundle.putString( _PARAM_RESULT, "err_201" );
						} else if ( resultCode.equals( "204" ) ) {
							bundle.putString( _PARAM_RESULT, "err_204" );
						} else {
							bundle.putString( _PARAM_RESULT, "err_other" );
						}
					} else {
						bundle.putString( _PARAM_RESULT, "err_other" );
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
					bundle.putString( _PARAM_RESULT, "err_exception" );
				}
			} else {
				bundle.putString( _PARAM_RESULT, "err_network" );
				Log.w( "CallEndActivity", getString( R.string.errorGetCharge ) );
			}

			// After setIsRunning(false), which the back key calls on the end screen, the result is
			// dropped instead of posted.
			if ( m_isRunning ) {
				m_charge_handler.sendMessage( msg );
			}
		}

		public void setIsRunning( boolean isRunning ) {
			m_isRunning = isRunning;
		}
	}

	/**
	 * Runs on the main thread. Success reveals the charge area and shows the charge followed by
	 * "円"; any other result shows a toast. Either way the spinner is dismissed and the screen
	 * finishes three seconds later.
	 */
	private Handler m_charge_handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			if ( msg.getData().getString( _PARAM_RESULT ).equals( "success" ) ) {

				LinearLayout chargeBase = (LinearLayout)findViewById( R.id.callChageBase );
				chargeBase.setVisibility( View.VISIBLE );

				String charge = msg.getData().getString( _PARAM_CHARGE );
				if ( m_chargeView != null ) {
					m_chargeView.setText( charge + "円" );
					LogUtil.d( "CallEndActivity", "Handler: 通話料金表示" );
				}
			} else {
				Toast toast = Toast.makeText( ctx, R.string.errorGetCharge, Toast.LENGTH_SHORT );
				toast.setGravity( Gravity.CENTER, 0, 0 );
				toast.show();
			}

			if ( m_prog != null && m_prog.isShowing() ) {
				m_prog.dismiss();
				m_prog = null;
			}

			m_finish_handler.postDelayed( mEndActivity, 3000 );
		}
	};

	/**
	 * Closing step shared by every delayed finish; it removes other queued copies of itself and
	 * does nothing if the screen is already finishing.
	 */
	private Runnable mEndActivity = new Runnable() {
		@Override
		public void run() {
			if( !isFinishing() ) {
				m_finish_handler.removeCallbacks( this );
				finish();
			}
		}
	};

	/**
	 * Reacts to the SCO audio state: 1 (connected) is only logged, and 0 (disconnected) unchecks
	 * the Bluetooth toggle so it matches the audio route.
	 */
	private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			LogUtil.d( "DialingFragment", ">>> Bluetooth SCO state changed !!! " );

			if ( AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals( action ) ) {
				int status = intent.getIntExtra( AudioManager.EXTRA_SCO_AUDIO_STATE, -1 );
				LogUtil.d( "DialingFragment", "Bluetooth sco state changed : " + status );

				if ( status == 1 ) {
					LogUtil.d( "DialingFragment", "BluetoothSco connected!!" );
				} else if ( status == 0 ) {
					LogUtil.d( "DialingFragment", "BluetoothSco disconnected!!" );
					ToggleButton toggle = (ToggleButton)findViewById( R.id.bluetooth );
					toggle.setChecked( false );
				}
			}
		}
	};

	/**
	 * Registered only while the screen is hidden; the notification's stop broadcast ends the call
	 * as the end button would.
	 */
	public class StopBroadcastListener extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			LogUtil.d( "DialingFragment", "receive STOP Broadcast!!" );
			onEndButtonClick( null );
		}
	}

	/**
	 * Receives close-system-dialogs broadcasts while the screen exists. When the app was booted
	 * from "TOP" and auto-start is off, it marks a forced stop, which onDestroy turns into a
	 * delayed finish message for TopActivity.
	 */
	public class HomeButtonHandler extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			LogUtil.d( "DialingFragment", "----- receive home button push event ----" );

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( DialingFragment.ctx );
			boolean startFlag = pref.getBoolean( context.getString( R.string.keyAutoStart ), false );

			String boot = pref.getString( "boot_from", null );
			if ( boot != null && boot.equals( "TOP" ) && !startFlag ) {
				LogUtil.d( "DialingFragment", "FORCE stop" );
				m_force_stop = true;
			}
		}
	}
}
