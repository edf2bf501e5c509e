/*
 * Plays a looping call-start sound through one shared MediaPlayer and keeps the speaker and mute
 * flags for the current call. makeSound must run first: it records the activity and prepares the
 * player on the voice-call stream. ringCallStart then starts the player, and stopCallStart stops
 * and releases it. changeSpeaker switches the sound to the other output, building a new player
 * each time it is called.
 */
package phone.fb.dial;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.lorberex.serversman050.R;

import java.io.IOException;

public class CallSoundManager {

    /**
     * Created on the first getInstance call, so every caller shares one player and one set of
     * flags.
     */
    private static CallSoundManager m_inst = null;

    private Activity        m_activity;
    /**
     * Set to null by stopCallStart after release; makeSound and changeSpeaker put a new player
     * here.
     */
    private MediaPlayer     m_startSound;
    /**
     * True after changeSpeaker's else branch has run; DummyActivity sets it back to false at the
     * end of a call.
     */
    private boolean         m_isSpeaker = false;
    private boolean         m_isMute = false;

    private CallSoundManager() {
        m_startSound = new MediaPlayer();
    }

    public static CallSoundManager getInstance() {
        if(m_inst == null) {
            m_inst = new CallSoundManager();
        }
        return m_inst;
    }

    /**
     * Stores the activity for later speaker toggles and replaces any earlier player, releasing it
     * first.
     */
    public void makeSound(Activity activity) throws IOException {
        // changeSpeaker reads this activity later, so makeSound has to run before it.
        m_activity = activity;

        if(m_startSound != null) {
            m_startSound.release();
        }
        m_startSound = new MediaPlayer();
        m_startSound.setDataSource(activity,
                Uri.parse("android.resource://" + activity.getPackageName() + "/2131034113"));
        m_startSound.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        m_startSound.setLooping(true);
        // prepare is synchronous, so the player is ready for ringCallStart once this returns; a
        // load failure comes out as IOException.
        m_startSound.prepare();
    }

    public void ringCallStart() {
        m_startSound.start();
    }

    public void stopCallStart() {
        // Only a player that is playing is stopped and released; a prepared player that was never
        // started is kept.
        if(m_startSound != null && m_startSound.isPlaying()) {
            m_startSound.stop();
            m_startSound.release();
            m_startSound = null;
        }
    }

    public void changeSpeaker(View view) throws IOException {
        Log.d("CallSoundManager", "changeSpeaker");
        stopCallStart();

        if(m_isSpeaker) {
            view.setBackgroundColor(Color.argb(0, 0, 0, 0));
            m_startSound = new MediaPlayer();
            m_startSound.setDataSource(m_activity,
                    Uri.parse("android.resource://" + m_activity.getPackageName() + "/2131034113"));
            m_startSound.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            m_startSound.setLooping(true);
            m_startSound.prepare();
            m_isSpeaker = false;
        } else {
            view.setBackgroundResource(R.drawable.call_window_btn_top_right);
            // create returns a player that is already prepared on the default stream, so this
            // branch needs no prepare call.
            m_startSound = MediaPlayer.create(m_activity, R.raw.call_start);
            m_startSound.setLooping(true);
            m_isSpeaker = true;
        }
        // Both branches leave a newly prepared player, and it is started at once.
        m_startSound.start();
    }

    public boolean isSpeaker() { return m_isSpeaker; }
    public void setIsSpeaker(boolean is_speaker) { m_isSpeaker = is_speaker; }
    public boolean isMute() { return m_isMute; }
    public void setIsMute(boolean is_mute) { m_isMute = is_mute; }
}
