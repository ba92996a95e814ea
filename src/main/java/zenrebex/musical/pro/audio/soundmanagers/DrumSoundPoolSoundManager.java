/*
 * Loads a fixed kit of eight drum samples into a SoundPool and plays them by kit index. init must
 * run before playSound or stopStream can do anything, and each init replaces any earlier pool.
 * setEnabled decides whether the next init loads anything.
 */
package zenrebex.musical.pro.audio.soundmanagers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import zenrebex.musical.R;

/**
 * Wrapper for the SoundPool class that plays the drum samples.
 */
public class DrumSoundPoolSoundManager {
	private SoundPool soundPool;
    private HashMap<Integer,Integer> soundPoolMap;
    private Context context;
    /**
     * Only init reads this flag, so turning it off leaves an existing pool in place.
     */
    private boolean enabled = true;

    public DrumSoundPoolSoundManager(Context context){
        this.context = context;
    }

    public void init() {
        if (enabled) {
            // Frees the previous pool so that repeated init calls do not keep old pools loaded.
            release();
            // At most 25 sounds play at once.
            soundPool = new SoundPool(25, AudioManager.STREAM_MUSIC, 0);
            soundPoolMap = new HashMap<Integer, Integer>();
            // Keys 0 to 7 are the kit indices callers pass to playSound. The values are SoundPool
            // sound IDs, and the samples load in the background.
            soundPoolMap.put(0, soundPool.load(context, R.raw.crash, 1));
            soundPoolMap.put(1, soundPool.load(context, R.raw.tom2, 1));
            soundPoolMap.put(2, soundPool.load(context, R.raw.tom3, 1));
            soundPoolMap.put(3, soundPool.load(context, R.raw.ride, 1));
            soundPoolMap.put(4, soundPool.load(context, R.raw.hihat, 1));
            soundPoolMap.put(5, soundPool.load(context, R.raw.snare, 1));
            soundPoolMap.put(6, soundPool.load(context, R.raw.kick, 1));
            soundPoolMap.put(7, soundPool.load(context, R.raw.tom1, 1));
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public void stopStream(int stream) {
    	// Silences the stream rather than stopping it. This needs a prior init, since soundPool is
    	// otherwise null.
    	soundPool.setVolume(stream, 0f, 0f);
    }

    public int playSound(int sound) {
        if (soundPool != null) {
            AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            Integer soundCode = soundPoolMap.get(sound);
            if (soundCode != null) {
                // Returns the stream ID, or -1 when the pool is not set up or the index has no
                // sample.
                return soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }
    
    public void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }
}
