/*
 * Plays notes from a per-instrument MIDI file cached in external storage, with one SoundPool
 * sample loaded for every note in the requested range. The constructor reads the five template
 * pieces from the assets. init writes the instrument's 128-note file if it is missing, replaces
 * the pool and loads each note's slice, and loadMore adds notes later. playSound plays a loaded
 * note at its own pitch, and fading runs on a scheduled executor that lowers the volume in tenths
 * before stopping the stream.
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
 * Wrapper for the SoundPool class to work in an Android SoundPool-like way using a midi-based sound engine.
 */
public class MidiSoundManager implements PianoSoundManager {
    private boolean muted = false;
	private byte instrument = -1;
	private SoundPool soundPool;
    private HashMap<Integer,Integer> soundPoolMap;
    /**
     * Length of each note's slice: the 65 template bytes plus the instrument byte and three note
     * bytes.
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
        // The default range is the 88-key piano, MIDI 21 to 108.
        init(instrument, 21, 108);
    }

	public MidiSoundManager(Context context) {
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
		// Releasing the old pool makes its sound IDs invalid, so the map is rebuilt from scratch
		// below.
		release();
		this.instrument = (byte) instrument;
		generateInstrument();
		soundPool = new SoundPool(25, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new HashMap<Integer,Integer>();
        FileInputStream fis;
		try {
			fis = new FileInputStream(storagePath + instrument + ".mid");
			FileDescriptor fd = fis.getFD();
			for (int note = startNote; note <= endNote; note++) {
				// Note n is the 69-byte slice at offset 69 × n. For 21..108 that makes 88
				// SoundPool samples.
				soundPoolMap.put(note, soundPool.load(fd, FILE_SIZE * note, FILE_SIZE, 1));
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void loadMore(int startNote, int endNote) {
		FileInputStream fis;
		// Does nothing before init or after release. Notes already loaded are skipped, so their
		// sound IDs stay the same.
		if (soundPool != null)
			try {
				fis = new FileInputStream(storagePath + instrument + ".mid");
				FileDescriptor fd = fis.getFD();
				for (int note = startNote; note <= endNote; note++) {
					if (!soundPoolMap.containsKey(note))
						soundPoolMap.put(note, soundPool.load(fd, FILE_SIZE * note, FILE_SIZE, 1));
				}
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	public boolean isInstrumentPreloaded(int instrument) {
		File midiFile = new File(storagePath + instrument + ".mid");
		return midiFile.exists();
	}
	
	private void generateInstrument() {
		File dir = new File(storagePath + instrument);
		// Creating this folder also creates the shared .midi folder that holds the .mid file.
		dir.mkdirs();
		File midiFile = new File(storagePath + instrument + ".mid");
		boolean exists = midiFile.exists();
		FileOutputStream out = null;
		try {
			if (!exists) {
				out = new FileOutputStream(midiFile);
				// Writes 128 × 69 = 8832 bytes: one complete small MIDI file per note 0..127, with
				// the instrument and note patched in.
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
    	// Needs an initialised pool, since soundPool is null before init and after release.
    	soundPool.stop(stream);
    }
    
    ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(5);
    public void fadeStream(int stream, int volume) {
    	// The first step runs after 50 ms on one of the executor's threads, not the caller's.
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
	        // With the default start of 10, volume drops from 1.0 by 0.1 every 50 ms, and the
	        // stream stops in the run that sets 0.1.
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
	        	// Only notes loaded by init or loadMore play. Otherwise the method returns -1, as
	        	// it also does when muted or released.
	        	Integer soundCode = soundPoolMap.get(sound);
	            if (soundCode != null) {
	                // A rate of 1 plays the slice at its recorded pitch, since every note has its
	                // own sample.
	                return soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
	            }
	        }
    	}
        return -1;
    }

    public int playSound(int sound) {
        return playSound(sound, 1);
    }
}
