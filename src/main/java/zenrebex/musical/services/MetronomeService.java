/*
 * Plays a looping metronome click track as a bound Android service and reports beat positions to a
 * listener. startTicking builds a static AudioTrack from a per-slot sound pattern, starts a
 * notifier thread, starts playback, holds a dim-screen wake lock and posts an ongoing
 * notification; stopTicking undoes each of these. The notifier thread polls the track's playback
 * position, maps it to a beat and note, calls the callback when they change, and waits until the
 * next slot. Tempo and click pattern are fixed when the track is built, so setter changes reach
 * the sound only through restart.
 */
package zenrebex.musical.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;

import zenrebex.musical.R;
import zenrebex.musical.activities.Metronome;
import zenrebex.musical.pro.audio.AudioPatternGenerator;

public class MetronomeService extends Service {
	
	/**
	 * Generation counter for notifier threads: each thread records the value it started with and
	 * exits once stopTicking has incremented it.
	 */
	private volatile Byte currentThreadIncarnation = (byte) 0;
	
	private NotificationManager notificationManager;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	
	static final String SOUNDS[] = {"beat.wav","accent.wav", "subdivision.wav"};
	static final int BEAT=0, ACCENT=1, SUBDIVISION=2;
	
	private volatile int bpm = 40, beats = 4, notes = 1;
	private volatile boolean oneone = false;
	/**
	 * Last beat and note reported to the callback, both 1-based.
	 */
	private volatile int currentBeat=1, currentNote=1;
	private volatile boolean enabled = false;
	AudioPatternGenerator patternGenerator;
	
	Notification notification;
	AudioTrack audio;
	int audioLength = 0;
	MetronomeCallback callback = null;
	Thread notifyThread;

	private final IBinder mBinder = new MetronomeBinder();
	
	
	@Override 
	public void onCreate() {
		super.onCreate();
		
		// Get notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // Audio pattern generator
        try {
            patternGenerator = new AudioPatternGenerator(SOUNDS, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Power management
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Metronome");
	}
	
	
	@Override 
	public void onDestroy() {
		stopTicking();
		notificationManager.cancelAll();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	/**
	 * Start metronome ticking
	 */
	public void startTicking() {
		if (!enabled) {
			enabled = true;

			// Audio must be built before the thread starts, because the thread reads audio and
			// audioLength on its first pass.
			setupAudio();
			startNotifierThread();
			audio.play();
			
			// Acquired here and released in stopTicking, so each start is paired with one release.
			wakeLock.acquire();	
			showNotification();
		}
	}
	
	/**
	 * Stop metronome ticking
	 */
	public void stopTicking() {
		if (enabled) {
			enabled = false;	
			
			synchronized (currentThreadIncarnation) {
				// Bumping the counter inside the same block that releases the track means the
				// thread cannot read the head position of a released track; it sees the new value
				// first and returns.
				currentThreadIncarnation = (byte) (currentThreadIncarnation + 1);
				// The thread waits on its own Runnable; an interrupt wakes it from there.
				notifyThread.interrupt();

				audio.stop();
				audio.release();
			}
			
			wakeLock.release();
			notificationManager.cancel(0);
		}
	}
	
	/**
	 * Stop and start ticking
	 */
	public void restart() {
		if(enabled) {
			stopTicking();
			startTicking();
		}
	}
	
	
	/**
	 * Create and start notifier thread
	 */
	private void startNotifierThread() {
		synchronized (currentThreadIncarnation) {
			
			notifyThread = new Thread(new Runnable() { public void run() {
			byte thisIncarnation = currentThreadIncarnation;
			
			while(true) {
				long nowThreadTime = SystemClock.currentThreadTimeMillis();
	            try {
	            	double relativeBeat;
	            	int slot;
	            	
	            	synchronized (currentThreadIncarnation) {
	        			if (currentThreadIncarnation != thisIncarnation) {
	        				return;
	        			}
	        			

	        			// Current beat, note
	        			relativeBeat = (double)audio.getPlaybackHeadPosition() / audioLength * 2;
	        			// Half the buffer counts as one pattern cycle, so a position in the second
	        			// half is shifted back into roughly 0 to 1. Example: audioLength 176400,
	        			// head 132300 gives 1.5, which becomes 0.4999.
	        			if (relativeBeat > 0.9999) { relativeBeat -= 1.0001; }
	        			// Example with 4 beats and 1 note: 0.4999 gives slot 1 (from 1.9996), so
	        			// beat 2, note 1.
	        			slot = (int) ((beats * notes) * relativeBeat);
	        			
	        			int newMainBeat = (slot / notes) + 1;
	        			int newNote = (slot % notes) + 1;
	        			
	        			if (callback != null) {
	        				// The callback fires only when the slot changes, and it runs on this
	        				// thread rather than the main thread. In the 1/1 mode it always
	        				// reports beat 1, note 1.
	        				if (currentBeat != newMainBeat || currentNote != newNote) {
	        					if (oneone) {
	        						callback.tick(1,1);
	        					} else {
	        						callback.tick(newMainBeat, newNote);
	        					}
	        				}
	        			}
	        			
	        			currentBeat = newMainBeat;
	        			currentNote = newNote;
					}
		            
	    			// Wait until the next note
	    			double nextRelativeBeat = (double)(slot + 1) / (beats * notes);
		            
		            synchronized (this) {
		            	// Half-buffer samples times the fraction left in the slot, divided by 44.1
		            	// samples per millisecond, minus this thread's running time so far.
		            	// Example: half buffer 88200, relativeBeat 0.25 and next 0.5 give 500 ms.
		            	long sleepTime = (long) (audioLength / 2 * (nextRelativeBeat - relativeBeat) / 44.1)
		            			- (SystemClock.currentThreadTimeMillis() - nowThreadTime);
		            	if (sleepTime > 0) {
		            		wait(sleepTime);
		            	}
		            }
	            } catch (InterruptedException e) {
	            }
			}
		}});
		
		notifyThread.start();
		}
	}
	
	
	/**
	 * Setup AudioTrack with correct settings and audio pattern
	 */
	private void setupAudio() {
		// Determine pattern and note duration from settings
		int patternLength = beats * notes;
		int pattern[] = new int[patternLength];	
		
		for (int i=0; i < beats; i++) {
			for (int j=0; j < notes; j++) {
				// Every slot starts as a subdivision, and the first slot of each beat is then
				// overwritten. Example with 3 beats and 2 notes: ACCENT, SUB, BEAT, SUB, BEAT,
				// SUB.
				pattern[notes*i + j] = SUBDIVISION;
			}
			pattern[notes*i] = BEAT;
		}
		pattern[0] = ACCENT;  // Emphasize one
		// The 1/1 mode is stored as 2 beats of 1 note, so this accents both slots.
		if (oneone) { pattern[1] = ACCENT; }
		
		double secondsBetweenNotes = 60.0 / (bpm * notes);
		// Example: 120 bpm with 2 notes gives 0.25 s, which is 11025 samples.
		int samplesBetweenNotes = (int) (44100.0 * secondsBetweenNotes);
		
		// Generate audio
		short audioData[] = patternGenerator.generatePattern(pattern,samplesBetweenNotes);
		audioLength = audioData.length;
		
		// The buffer size is in bytes, so 16-bit samples need twice the sample count, and static
		// mode requires the whole clip to be written before play.
		audio = new AudioTrack(AudioManager.STREAM_MUSIC,44100,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,audioData.length*2,AudioTrack.MODE_STATIC);
		audio.write(audioData, 0, audioData.length);
		// A loop count of -1 repeats the second half of the buffer without end.
		audio.setLoopPoints(audioData.length/2,audioData.length - 1,-1);
	}
	
	
	/**
	 * Show metronome notification in taskbar/top bar
	 */
	private void showNotification() {
		// Notification object
		int icon = R.drawable.metronome_status;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();
		notification = new Notification(icon,tickerText,when);
		
		// Set the intent and text of notification
		Context context = getApplicationContext();
		CharSequence contentTitle = "Musical Pro Metronome";
		CharSequence contentText = "Running at " + bpm + " beats per minute";
		Intent notificationIntent = new Intent(context,Metronome.class);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, and SINGLE_TOP reuses the
		// Metronome activity if it is already on top.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		// Notification settings
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// The notification cannot be cleared by the user and stays until stopTicking cancels id 0.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(0,notification);
	}
	
	
	/**
	 * @return The current BPM rate of metronome
	 */
	public int getBPM() { return bpm; }
	public void setBPM(int bpm) { this.bpm = bpm; }
	
	public int getBeats() { return (oneone ? 1 : beats); }
	public void setBeats(int beats) { 
		this.beats = beats; 
		// One beat with one note becomes oneone with 2 stored beats, while getBeats still reports
		// 1.
		if (beats == 1 && notes == 1) { oneone = true; this.beats = 2; }
		else { oneone = false; }
	}
	
	public int getNotes() { return notes; }
	public void setNotes(int notes) {
		this.notes = notes; 
		// A 1/1 setting is played as two accented beats, while getBeats still reports 1, the
		// beats that apply again once notes change.
		if (oneone) { beats = 1; }
		if (beats == 1 && notes == 1) { oneone = true; beats = 2;}
		else { oneone = false; }
	}
	
	
	public boolean isEnabled() { return enabled; }
	public void setCallback(MetronomeCallback callback) { this.callback = callback; }
	
	
	
	
	
	public class MetronomeBinder extends Binder {
		public MetronomeService getService() {
			// Gives clients bound in the same process direct access to this service instance.
			return MetronomeService.this;
		}
	}
	
	public static interface MetronomeCallback {
		public void tick(int beat, int note);
	}
}
