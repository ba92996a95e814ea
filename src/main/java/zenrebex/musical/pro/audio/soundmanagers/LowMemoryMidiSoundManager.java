/*
 * Plays piano-style notes from a per-instrument MIDI file cached in external storage, loading only
 * one sample per octave and pitch-shifting it to reach the other notes. The constructor reads the
 * template pieces. init writes the instrument's file if it is absent, opens a new SoundPool and
 * loads the reference notes. playSound maps a note to its reference and sets the playback rate,
 * while fadeStream lowers a stream's volume step by step on a scheduled executor and then stops
 * it.
 */
package zenrebex.musical.pro.audio.soundmanagers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper for the SoundPool class using a midi-based sound engine. Only every
 * SAMPLING_INTERVAL-th note is loaded; the others are played by pitch-shifting the nearest loaded note.
 */
public class LowMemoryMidiSoundManager implements PianoSoundManager {
    private boolean muted = false;
	/**
	 * Stored as a byte, so file names built from it match the int given to isInstrumentPreloaded
	 * only for 0 to 127.
	 */
	private byte instrument = -1;
	private SoundPool soundPool;
    private HashMap<Integer,Integer> soundPoolMap;
    private static int SAMPLING_INTERVAL = 12;
    /**
     * Bytes per note in the cached file: the template pieces total 51+2+3+4+5 = 65 bytes, plus the
     * instrument byte and three note bytes written between them.
     */
    private static int FILE_SIZE = 69;
    static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/zenrebex.musical.pro/files/.midi/";

	public void setMuted(boolean muted) {
		this.muted = muted;
	}
	
	public boolean getMuted() {
		return muted;
	}
	
	public byte getInstrument() {
		return instrument;
	}

	public void init(int instrument) {
        // MIDI notes 21 to 108 span the 88 piano keys.
        init(instrument, 21, 108);
    }

	public LowMemoryMidiSoundManager(Context context) {
        try {
			InputStream in = context.getAssets().open("template.mid");
			in.read(template1);
		    in.read(template2);
		    in.read(template3);
		    in.read(template4);
		    in.read(template5);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private byte[] template1 = new byte[51];
	private byte[] template2 = new byte[2];
	private byte[] template3 = new byte[3];
	private byte[] template4 = new byte[4];
	private byte[] template5 = new byte[5];
	
	public synchronized void init(int instrument, int startNote, int endNote) {
		release();
		this.instrument = (byte) instrument;
		generateInstrument();
		soundPool = new SoundPool(25, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new HashMap<Integer,Integer>();

		loadFrom(startNote, endNote);
	}
	
	private void loadFrom(int startNote, int endNote) {
		FileInputStream fis;
		try {
			fis = new FileInputStream(storagePath + instrument + ".mid");
			FileDescriptor fd = fis.getFD();
			for (int sound = startNote; sound <= endNote; sound++) {
				// Rounds to the nearest note of the form 12k+1, clamped to 25..108. Note 60 gives
				// round(59/12) = 5, so 61. Note 21 gives 25, and note 108 gives 109, clamped to
				// 108. Each reference loads only once, however many notes map to it.
				int nearest = (int) Math.max(25, Math.min(Math.round((double) (sound - 1) / SAMPLING_INTERVAL) * SAMPLING_INTERVAL + 1, 108));
				if (!soundPoolMap.containsKey(nearest))
					soundPoolMap.put(nearest, soundPool.load(fd, FILE_SIZE * nearest, FILE_SIZE, 1));
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must follow init, which creates the pool and map used here.
	 */
	public synchronized void loadMore(int startNote, int endNote) {
		loadFrom(startNote, endNote);
	}
	
	public boolean isInstrumentPreloaded(int instrument) {
		File midiFile = new File(storagePath + instrument + ".mid");
		return midiFile.exists();
	}
	
	private void generateInstrument() {
		File dir = new File(storagePath + instrument);
		// Creating this folder also creates the .midi parent folder that the .mid file beside it
		// needs.
		dir.mkdirs();
		File midiFile = new File(storagePath + instrument + ".mid");
		boolean exists = midiFile.exists();
		FileOutputStream out = null;
		try {
			if (!exists) {
				out = new FileOutputStream(midiFile);
				// Writes 128 complete small MIDI files back to back, one per note 0..127, with the
				// instrument and note number patched into each.
				for (int note = 0; note < 128; note++) {
					out.write(template1);
					out.write(instrument);
					out.write(template2);
					out.write(note);
					out.write(template3);
					out.write(note);
					out.write(template4);
					out.write(note);
					out.write(template5);
				}
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A cut-off file would be reused as a whole one, so it goes.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
				midiFile.delete();
			}
		}
	}

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public void stopStream(int stream) {
    	soundPool.stop(stream);
    }
    
    ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(5);
    public void fadeStream(int stream, int volume) {
    	timer.schedule(new FadeTask(stream, volume), 50, TimeUnit.MILLISECONDS);
    }
    
    private class FadeTask extends TimerTask {
		int thestream;
		int thevolume;
		public FadeTask(int stream, int volume) {
			thestream = stream;
			thevolume = volume;
		}
		
		@Override
		public void run() {
	        // Volume is thevolume/10. Starting from 10, the steps run 1.0, 0.9 … 0.1, one every 50
	        // ms. The run that sets 0.1 then stops the stream, about 500 ms after the call.
	        soundPool.setVolume(thestream, thevolume / 10f, thevolume / 10f);
	        if (thevolume - 1 > 0) {
	        	timer.schedule(new FadeTask(thestream, thevolume - 1), 50, TimeUnit.MILLISECONDS);
	        }
	        else {
	        	soundPool.stop(thestream);
	        }
		}
    }
    
    public void fadeStream(int streamID) {
    	fadeStream(streamID, 10);
    }

    public int playSound(int sound, float volume){
    	if (!muted) {
	        if (soundPool != null) {
	        	// Must match the mapping in loadFrom so that a loaded reference is found.
	        	int nearest = (int) Math.max(25, Math.min(Math.round((double) (sound - 1) / SAMPLING_INTERVAL) * SAMPLING_INTERVAL + 1, 108));
	        	Integer soundCode = soundPoolMap.get(nearest);
	            if (soundCode != null) {
	            	// A rate of 2^(semitones/12) shifts the reference to the requested pitch. Note
	            	// 60 played from 61 uses 2^(-1/12) ≈ 0.944, and note 21 from 25 uses 2^(-4/12)
	            	// ≈ 0.794. The method returns -1 when muted, uninitialised or the reference is
	            	// not loaded.
	            	return soundPool.play(soundPoolMap.get(nearest), volume, volume, 1, 0, (float) Math.pow(2.0, (sound - nearest)/12.0));
	            }
	        }
    	}
        return -1;
    }

    public int playSound(int sound) {
        return playSound(sound, 1);
    }
}
