/*
 * Holds one socket open to a host and port read from the default shared preferences, on a worker
 * thread started from onStartCommand. The thread sends the saved unique id as the first line, then
 * reads lines until the stream ends; each line that trims to "calling" opens TransparentArrive.
 * When the loop ends, by end of stream or by any exception, the socket is closed. Unless onDestroy
 * has run, an alarm then starts the service again five seconds later, and that start makes a fresh
 * thread because the old one has returned.
 */
package com.lorberex.serversman050;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorberex.serversman050.call.TransparentArrive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * Generic notify: keeps a connection to the EL server while battery-zero mode is off. The device's
 * unique id goes first; each "calling" line then opens the incoming-call entry, as a GCM
 * "calling" message does. When the connection drops the alarm starts the service again.
 */
public class NotifyService extends Service {

	private static final String ACTION_START_KEEPALIVE = "action_start_keepalive";
	private static final long RECONNECT_DELAY_MS = 5000;

	private Thread mThread;
	private Socket mSocket;
	private volatile boolean mStopped = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new thread is made only when none exists or the last one has ended, so repeated starts
		// while connected do not open a second socket.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					listen();
				}
			});
			mThread.start();
		}
		return START_STICKY;
	}

	private void listen() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String host = sp.getString(getString(R.string.keyELServerIP), null);
		String port = sp.getString(getString(R.string.keyELServerPORT), null);
		String uniqueId = sp.getString(getString(R.string.keyUniqueID), null);
		try {
			// A missing port makes parseInt throw; that lands in the catch below like any
			// connection failure and still leads to the scheduled retry.
			mSocket = new Socket(host, Integer.parseInt(port));
			Writer out = new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8");
			out.write(uniqueId + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("calling")) {
					Intent intent = new Intent(this, TransparentArrive.class);
					// The activity is started from a service context, which needs the new-task
					// flag.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ISCALLING", true);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			Log.w("NotifyService", "EL server connection: " + e);
		} finally {
			close();
		}
		if (!mStopped) {
			Intent intent = new Intent(this, NotifyService.class);
			intent.setAction(ACTION_START_KEEPALIVE);
			// Request code 0 with FLAG_UPDATE_CURRENT gives every retry the same pending intent,
			// so a new alarm replaces a pending one instead of adding another.
			PendingIntent sender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC, System.currentTimeMillis() + RECONNECT_DELAY_MS, sender);
		}
	}

	private void close() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void onDestroy() {
		// Set before the socket is closed, so the read that the close breaks ends the loop without
		// scheduling another start.
		mStopped = true;
		close();
		super.onDestroy();
	}
}
