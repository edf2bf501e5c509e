/*
 * Turns the screen on and keeps it on by holding one static wake lock shared across callers;
 * getGuard releases any lock still held, then creates and acquires a fresh one, and releaseLock
 * lets it go.
 */
package com.lorberex.serversman050;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class PhoneScreenLock {
   static PowerManager.WakeLock wakelock;
   static KeyguardManager keyguardmanager;
   static KeyguardManager.KeyguardLock keyguardlock;
   static boolean m_locked=false;

   public static void  getGuard(Context context){
      // A lock still held from an earlier call is released before its reference is replaced.
      releaseLock();
      wakelock = ((PowerManager)context.getSystemService(context.POWER_SERVICE)).
            newWakeLock(
                  PowerManager.FULL_WAKE_LOCK |
                  PowerManager.ACQUIRE_CAUSES_WAKEUP |
                  PowerManager.ON_AFTER_RELEASE ,
                  "ServersManPhone");


      // No timeout is given, so the screen stays on until releaseLock runs.
      wakelock.acquire();
      
   }
   
   public static void releaseLock(){
      // The null check covers a call before any getGuard.
      if(wakelock!=null && wakelock.isHeld())
         wakelock.release();
   }
   
   
   
}
