/*
 * Runs a piano practice screen that waits for the player to press each note of a song in turn. It
 * loads the song first, converting a .mid file into a cached .song file when needed. A frame loop
 * thread then advances a tick clock toward the next note, lights that key and reads key events
 * queued by the piano view. Correct notes are played on a separate sound thread. The UI thread,
 * the loop thread and the sound thread share currentNoteIndex, currentTick, scrollingTo, running
 * and keyInputBuffer. onResume calls startSong, whose loader thread finally starts the loop, and
 * onPause clears running so the loop ends.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenrebex.musical.R;
import zenrebex.musical.pro.Song;
import zenrebex.musical.pro.audio.soundmanagers.LowMemoryMidiSoundManager;
import zenrebex.musical.pro.audio.soundmanagers.PianoSoundManager;
import zenrebex.musical.pro.views.PianoScrollView;
import zenrebex.musical.pro.views.PianoView;
import zenrebex.musical.pro.views.VerticalPianoRollView;

public class LearnPiano extends Activity implements
		PianoView.OnPianoPressListener {

	/**
	 * Runs one frame per pass until running is cleared: it advances the clock, handles queued key
	 * events, then posts scrolling and redraws to the UI thread.
	 */
	private class LoopRunnable implements Runnable {
	
		LoopRunnable() {
			// Setting the start time here makes the first frame's delta count from when the loop
			// was built.
			previousFrameMilliseconds = SystemClock.elapsedRealtime();
		}
		
		long previousFrameMilliseconds;
	
		public void run() {
			// Each lower priority is tried only if setting the one before it throws.
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
			} catch (Exception e) {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
				} catch (Exception ex) {
					try {
						Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
					} catch (Exception exc) {
						Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
					}
				}
			}
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			while (true) {
				// Once stopped, the result dialog is shown only if every note was consumed; a stop
				// with notes left ends the loop silently.
				if (!running) {
					if (currentNoteIndex >= song.getNotes().size()) {
						int totalIncorrectNotes = 0;
						for (boolean incorrect : incorrectNote) {
							if (incorrect) totalIncorrectNotes ++;
						}
						// Example: with 11 notes and 2 flagged, the dialog reports 8 out of 10.
						final int totalCorrect = song.getNotes().size() - 1 - totalIncorrectNotes;
						mainHandler.post(new Runnable() {
							public void run() {
								new AlertDialog.Builder(LearnPiano.this)
								.setTitle("Song Completed!")
								.setMessage("You got " + totalCorrect + " out of " + (song.getNotes().size() - 1) + " correct!")
								.setCancelable(false)
								.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										LearnPiano.this.finish();
									}
								}).show();
							}
						});
					}
					return;
				}
				
				long newTime = SystemClock.elapsedRealtime();
				long timeSinceLastFrame = newTime - previousFrameMilliseconds;
				previousFrameMilliseconds = newTime;
				
				if (currentNoteIndex < song.getNotes().size()) {
					// The clock moves by elapsed milliseconds times ticks per millisecond, but it
					// is clamped to the current note's start, so the song waits for the player.
					// Example: tick 900, 33 ms at 2 ticks/ms gives 966, but a note at 950 holds
					// the clock at 950.
					currentTick = Math.min(currentTick + timeSinceLastFrame * song.getTicksPerMillisecond(), song.getNotes().get(currentNoteIndex).getStartTick());
					// The key lights once the note is within 250 ms worth of ticks. Because of the
					// clamp, it then stays lit until the note is pressed; values outside 1..127
					// are never lit.
					if (song.getNotes().get(currentNoteIndex).getStartTick() - currentTick < (MILLISECONDS_EARLY_ALLOWED) * song.getTicksPerMillisecond()) {
						int note = song.getNotes().get(currentNoteIndex).getNote();
						if (note > 0 && note < 128) {
							piano.setLitKeys(note);
						}
					} else {
						piano.setLitKeys();
					}
					
					Integer keyEvent;
					// Events are encoded by the listener methods: note+1 for down, -(note+1) for
					// up, and 0 for all keys up.
					while ((keyEvent = keyInputBuffer.poll()) != null) {
						// Events are acted on only while the keyboard sits within half a white key
						// of its scroll target; events polled during a scroll are dropped.
						if (Math.abs(scrollingTo - piano.getScrollX()) < piano.getWhiteKeyWidth() / 2d) {
							if (keyEvent == 0) {
								// Releasing all keys re-aims the scroll at the current note,
								// except before the first note.
								if (currentNoteIndex > 0) {
									scrollingTo = getScrollLocation();
								}
							} else if (keyEvent < 0) {
								keyEvent = -keyEvent+1;
							} else {
								keyEvent --;
								// A press counts only for the right note within the early window.
								// The clock then snaps to the note's start, and the next slot in
								// the ring of players is stopped and released before reuse.
								if (keyEvent == song.getNotes().get(currentNoteIndex).getNote() && song.getNotes().get(currentNoteIndex).getStartTick() - currentTick < (MILLISECONDS_EARLY_ALLOWED) * song.getTicksPerMillisecond()) {
									currentTick = song.getNotes().get(currentNoteIndex).getStartTick();
									mediaPlayerIndex = (mediaPlayerIndex + 1) % mediaPlayers.length;
									if (mediaPlayers[mediaPlayerIndex] != null) {
										try {
											mediaPlayers[mediaPlayerIndex].stop();
										} catch (IllegalStateException ex) {
	
										} finally {
											mediaPlayers[mediaPlayerIndex].release();
										}
									}
									final int currentMediaPlayerIndex = mediaPlayerIndex;
									// The index is captured before the increment so the sound task
									// reads the note that was just played.
									final int playedNoteIndex = currentNoteIndex;
									currentNoteIndex++;
									soundHandler.post(new Runnable() {
										public void run(){
											// On the sound thread, each player reads only the byte
											// range of audio.mid stored for that note, prepares
											// synchronously and releases itself when it completes.
											mediaPlayers[currentMediaPlayerIndex] = new MediaPlayer();
											try (FileInputStream in = new FileInputStream(storagePath + "audio.mid")) {
												mediaPlayers[currentMediaPlayerIndex].setDataSource(in.getFD(), song.getNotes().get(playedNoteIndex).getFileOffset(), song.getNotes().get(playedNoteIndex).getFileLength());
	
												mediaPlayers[currentMediaPlayerIndex].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
													public void onCompletion(MediaPlayer mp) {
														mp.release();												
													}
												});
												mediaPlayers[currentMediaPlayerIndex].prepare();
												mediaPlayers[currentMediaPlayerIndex].start();
												if (vibrate) {
													vibrator.vibrate(35);
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									});
								} else {
									// A wrong press marks the current note as incorrect and plays
									// the pressed note quietly through the sound manager.
									final int wrongNote = keyEvent;
									incorrectNote[currentNoteIndex] = true;
									soundHandler.post(new Runnable() {
										public void run(){
											sound.playSound(wrongNote, .05f);
										}
									});
								}
							}
							// Stop draining after the last note so currentNoteIndex is never read
							// past the end.
							if (currentNoteIndex >= song.getNotes().size()) break;
						}
					}
				} else {
					// After the last note, the clock runs freely until the last note's next tick
					// and then clears running; the next pass shows the dialog.
					currentTick += timeSinceLastFrame * song.getTicksPerMillisecond();
					if (currentTick >= song.getNotes().get(song.getNotes().size() - 1).getNextTick()) {
						running = false;
					}
				}
				
				// The roll shows from the current tick to three seconds ahead, which is 3 * 1000 *
				// ticksPerMillisecond ticks.
				pianoRoll.setRange((long)currentTick, (long)(currentTick + SECONDS_PREVIEW * 1000 * song.getTicksPerMillisecond()));
				
				
				// Each frame moves the scroll a quarter of the way to the target. Rounding away
				// from the current position guarantees at least one pixel of movement. Example:
				// from 0 toward 100 it moves to 25, then 44.
				mainHandler.post(new Runnable() {
					public void run() {
						int scrollTo;
						if (scrollingTo < piano.getScrollX()) {
							scrollTo = (int)Math.floor(scrollingTo*.25+piano.getScrollX()*.75);
						} else if (scrollingTo > piano.getScrollX()) {
							scrollTo = (int)Math.ceil(scrollingTo*.25+piano.getScrollX()*.75);
						} else {
							scrollTo = piano.getScrollX();
						}
						// The progress bar maps ticks onto 0..Window.PROGRESS_END, with the last
						// note's next tick as the end.
						setProgress((int)(currentTick*Window.PROGRESS_END/song.getNotes().get(song.getNotes().size() - 1).getNextTick()));
						if (scrollTo != piano.getScrollX()) {
							piano.scrollTo(scrollTo, 0);
							pianoRoll.scrollTo(scrollTo, 0);
						}
						miniKeyboard.invalidate();
	    				pianoRoll.invalidate();				
					}
				});
				
				try {
					// Sleeps what is left of the 1000/30 = 33 ms frame budget, never a negative
					// amount.
					Thread.sleep(Math.max(0, 1000/FPS - (SystemClock.elapsedRealtime() - previousFrameMilliseconds)));
				} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * The horizontal scroll position the frame loop eases the piano and the roll toward.
	 */
	int scrollingTo = 0;
	
	/**
	 * Folder holding the cached .song files and the audio.mid that note playback reads from.
	 */
	static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/zenrebex.musical/files/.practice/";
	/**
	 * A ring of ten players lets a new note start while earlier ones still sound; mediaPlayerIndex
	 * cycles from 0 to 9.
	 */
	MediaPlayer[] mediaPlayers = new MediaPlayer[10];
	
	int mediaPlayerIndex = 0;
	
	VerticalPianoRollView pianoRoll;
	PianoView piano;
	PianoScrollView miniKeyboard;
	PianoSoundManager sound;
	Song song;
	ProgressDialog pd;
	SharedPreferences prefs;
	
	Handler mainHandler = new Handler();
	Handler soundHandler;
	
	int currentNoteIndex;
	double currentTick;
	/**
	 * One flag per song note, allocated on the UI thread just before the loop starts.
	 */
	boolean[] incorrectNote;
	ConcurrentLinkedQueue<Integer> keyInputBuffer;
	boolean running;
	
	
	static final int SECONDS_PREVIEW = 3;
	/**
	 * How early, in milliseconds, a note lights up and a press is accepted.
	 */
	static final int MILLISECONDS_EARLY_ALLOWED = 250;
	static final int MILLISECONDS_MIDI_DECAY = 1000;
	
	/**
	 * MIDI notes 21 to 108, the 88 keys of a standard piano.
	 */
	static final int LEFT_NOTE = 21;
	static final int RIGHT_NOTE = 108;
	
	static final int FPS = 30;
	
	static final boolean[] IS_WHITE_KEY = new boolean[]{true, false, true, false, true, true, false, true, false, true, false, true};
	
	boolean vibrate;
	boolean show_labels;
	Vibrator vibrator;
	
	/**
	 * Each progress dialog helper posts to the main handler, so the loader thread can call it.
	 */
	private void showProgressBox() {
		mainHandler.post(new Runnable() {
			public void run() {
				if (pd == null) {
					pd = new ProgressDialog(LearnPiano.this);
		    		pd.setTitle("Please wait...");
		        	pd.setMessage("Pre-loading your song selection");
		        	pd.setCancelable(false);
				}
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
			}
		});
	}
	
	/**
	 * The spinner is replaced by a horizontal bar only when the total changes, so repeated updates
	 * with the same total only move the bar.
	 */
	private void setProgressBoxMax(final int max) {
		mainHandler.post(new Runnable() {
			public void run() {
			
	    		if (pd != null && pd.getMax() != max) {
		    		pd.dismiss();
		    		pd = new ProgressDialog(LearnPiano.this);
		    		pd.setTitle("Please wait...");
		        	pd.setMessage("Pre-loading the parts to your song");
		        	pd.setCancelable(false);
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		       		pd.setMax(max);
		       		pd.setProgress(0);
		       		pd.show();
	    		}
			}
		});

	}
	
	private void setProgressBoxProgress(final int progress) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (pd != null) {
					pd.setProgress(progress);
				}
			}
		});
    }
	
	private void hideProgressBox() {
		mainHandler.post(new Runnable() {
			public void run() {
				if (pd != null) {
					pd.dismiss();
				}
			}
		});
	}
	
	/**
	 * Wires the keyboard, roll and mini keyboard together and reads the practice preferences; the
	 * song itself starts in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.learnpiano);
        setTitle("Learn to Play Piano");
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        piano = (PianoView)findViewById(R.id.pianoView);
		piano.setOnPianoPressListener(this);
		piano.setDrawingRange(LEFT_NOTE, RIGHT_NOTE);
        
		pianoRoll = (VerticalPianoRollView)findViewById(R.id.practice_piano_roll);
		pianoRoll.setPianoView(piano);
		
		miniKeyboard = (PianoScrollView)findViewById(R.id.minikeyboard);
		miniKeyboard.setEnabled(false);
		miniKeyboard.setScrollableView(piano);
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);			
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		vibrate = prefs.getBoolean("practice_vibrate", false);
		show_labels = prefs.getBoolean("practice_label", false);

		// The number of white keys per screen comes from the preferences, with a resource value as
		// the default.
		piano.setWhiteKeysPerScreen(prefs.getInt("practice_per_screen", getResources().getInteger(R.integer.piano_white_keys_per_screen)));

		setNoteLabels();
	}
	
	/**
	 * Resets all play state and creates a new sound manager before starting the sound thread and
	 * the loader thread.
	 */
	private void startSong(final String path) {
		currentNoteIndex = 0;
		currentTick = 0;
		keyInputBuffer = new ConcurrentLinkedQueue<Integer>();
		piano.setLitKeys();
		running = true;
		if (sound != null) sound.release();
		sound = new LowMemoryMidiSoundManager(this);
		sound.init(0);
		// Warm-up events so the first real key press is processed without delay
		keyInputBuffer.add(1000);
		keyInputBuffer.add(-1000);
		keyInputBuffer.add(0);
		// The sound thread runs a Looper, and soundHandler is assigned only inside it; later note
		// playback is posted there.
		new Thread(new Runnable() {
			public void run() {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				} catch (Exception e) {
					Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
				}
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				Looper.prepare();
				soundHandler = new Handler();
				Looper.loop();
			}
		}).start();
		// The loader holds a screen wake lock while converting and loading the song, and releases
		// it on both the failure path and the success path.
		new Thread(new Runnable() {
			public void run() {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
				} catch (Exception e) {
					Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
				}
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
				final WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "zenrebex.musical.pro.learn");
				wl.acquire();
				showProgressBox();
				String songPath = path;
				// A MIDI file opened from outside comes before SongSelect has made this folder.
				new File(storagePath).mkdirs();
				if (path.endsWith(".mid")) {
	    			// The cache name is the MD5 of the file contents, so the same MIDI file is
	    			// converted only once even from different paths.
	    			songPath = storagePath + fileMD5(path) + ".song";
	    			if (!new File(songPath).exists()) {
	    				Song.createSongFile(path, songPath, new Song.ProgressListener() {
	    					public void updateProgress(int current, int total) {
	    						setProgressBoxMax(total);
	    						setProgressBoxProgress(current);
	    					}	
	    				});
	    			}
	    		}
	    		
	    		song = Song.fromSongFile(songPath, storagePath);
	    		// If the song cannot be loaded, the dialog and the wake lock are released before
	    		// the screen closes.
	    		if (song == null) {
	    			hideProgressBox();
	    			wl.release();
	    			finish();
	    			return;
	    		}

				pianoRoll.setNotes(song.getNotes());
				// Runs on the UI thread, where the view has a size, and centers the keyboard on
				// the second note before starting the loop.
				piano.post(new Runnable() {
					public void run() {
						int numberNotes = song.getNotes().size();
						incorrectNote = new boolean[numberNotes];
						if (numberNotes > 1) {
							int location = (int)piano.getNoteRect(song.getNotes().get(1).getNote()).exactCenterX();
							location -= piano.getWidth()/2;
							piano.scrollTo(location, 0);
							pianoRoll.scrollTo(location, 0);
							scrollingTo = location;
						}

						hideProgressBox();
						wl.release();
						new Thread(new LoopRunnable()).start();
					}
				});
			}
		}).start();
		
	}
	
	/**
	 * Hashes the file in 1 KB chunks and writes each digest byte as two lowercase hex digits.
	 */
	private String fileMD5(String path) {
		StringBuffer sb = new StringBuffer();

		try (InputStream fis = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] dataBytes = new byte[1024];

			int nread = 0; 

			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}

			byte[] mdbytes = md.digest();

			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 forces three hex digits so a leading zero survives: 0x0a becomes
				// "10a", then "0a".
				sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return sb.toString();
	} 	
	
	/**
	 * Returns the smallest scroll that brings the note fully on screen, clamped to the drawn
	 * keyboard, or the current scroll if it already fits. Example: a key spanning 900..960 with
	 * scroll 0 and width 800 gives 160.
	 */
	private int getScrollLocation(int note) {
		int maxScroll = piano.getNoteRect(RIGHT_NOTE).right - piano.getWidth();
		int minScroll = piano.getNoteRect(LEFT_NOTE).left;
		Rect r = piano.getNoteRect(note);
		if (r.left < piano.getScrollX()) {
			return Math.max(minScroll, Math.min(maxScroll, r.left));
		} else if (r.right > piano.getScrollX() + piano.getWidth()) {
			return Math.max(minScroll, Math.min(maxScroll, r.right - piano.getWidth()));
		} else {
			return piano.getScrollX();
		}
	}
	
	private int getScrollLocation() {
		return getScrollLocation(song.getNotes().get(currentNoteIndex).getNote());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back asks for confirmation instead of leaving at once; repeated key events are passed on
	    // to the default handler.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	    {
	    	new AlertDialog.Builder(this)
	    	.setTitle("Quit?")
	    	.setMessage("Are you sure you want to quit?")
	    	.setPositiveButton("Yes, quit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int which) {
					finish();
				}
	    	})
	    	.setNegativeButton("No, continue", null)
	    	.show();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
    	// Clearing running makes the loop exit at its next check. The sound looper is then quit
    	// and every player is stopped and released.
    	running = false;

    	if (sound != null) sound.release();
    	
    	if (soundHandler != null) soundHandler.getLooper().quit();

		for (int i = 0; i < mediaPlayers.length; i++) {
			if (mediaPlayers[i] != null) {
				try {
					mediaPlayers[i].stop();
				} catch (IllegalStateException ex) {
					
				} finally {
					mediaPlayers[i].release();
				}
			}
		}

		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Every resume restarts the song from the beginning, using the path from the launching
		// intent.
		startSong(getIntent().getData().getPath());
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("LearnPiano");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public void onPianoKeyDown(View v, int number) {
		// Adding 1 keeps any real note distinct from 0, which means all keys are up.
		if (running) keyInputBuffer.add(number+1);
	}

	public void onPianoKeyUp(View v, int number) {
		if (running) keyInputBuffer.add(-number-1);
	}
	
	public void onAllPianoKeysUp(View v) {
		if (running) keyInputBuffer.add(0);
	}
	
	private void setNoteLabels() {
		piano.showLabels(show_labels);
	}

	/**
	 * After a resize, the view recenters on the current note, or on the second note while still at
	 * the first.
	 */
	public void onPianoResize(View v) {
		if (song != null && song.getNotes().size() > 1) {
			int noteIndex = currentNoteIndex;
			if (noteIndex == 0) noteIndex = 1;
			if (noteIndex < song.getNotes().size()) {
				int location = (int)piano.getNoteRect(song.getNotes().get(noteIndex).getNote()).exactCenterX();
				location -= piano.getWidth()/2;
				piano.scrollTo(location, 0);
				pianoRoll.scrollTo(location, 0);
				scrollingTo = location;
			}
		}
	}
}
