/*
 * Runs a full-screen, scrollable piano keyboard whose key presses are queued on a background
 * HandlerThread, where a MidiSoundManager plays each note and later fades it. The sound thread is
 * created in onStart and quit in onStop. The instrument loads once the piano view first reports
 * its size, and again on restart or on a change of instrument. Every scroll afterwards loads the
 * sounds for the visible notes plus one on each side. Header buttons jump the view by a white key
 * or an octave, and vibration, labels, keys per screen, last scroll key and last instrument are
 * read from and saved to the default shared preferences.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

import zenrebex.musical.R;
import zenrebex.musical.pro.audio.soundmanagers.MidiSoundManager;
import zenrebex.musical.pro.audio.soundmanagers.PianoSoundManager;
import zenrebex.musical.pro.header.HeaderInstrument;
import zenrebex.musical.pro.views.PianoScrollView;
import zenrebex.musical.pro.views.PianoView;

public class Piano extends Activity implements PianoView.OnPianoPressListener, PianoScrollView.OnScrollListener,
SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, HeaderInstrument.InstrumentChangeListener {
	
	//Sound fields
	HandlerThread thread;
	/**
	 * Posts to the sound thread; it is rebuilt in each onStart because onStop quits the thread it
	 * belongs to.
	 */
	Handler threadedHandler;
	PianoSoundManager soundManager;
	/**
	 * Stream id returned by playSound for each MIDI note number 0–127, so key-up fades the exact
	 * stream its key-down started; -1 marks a released key.
	 */
	int[] keyboardTones = new int[128];
	static final int MIDDLE_C = 60;
	/**
	 * LEFT_NOTE and RIGHT_NOTE bound the drawn keys, the loaded sound range and the scroll clamp
	 * in onClick; MIDI 21 to 108 spans 88 keys.
	 */
	static final int LEFT_NOTE = 21;
	static final int RIGHT_NOTE = 108;
	
	//Vibrator fields
	Vibrator vibrator;
	boolean vibrate;
	
	//Piano graphics fields
	PianoView piano;
	ImageButton noteLeft;
	ImageButton noteRight;
	ImageButton octaveLeft;
	ImageButton octaveRight;
	
	//Ref for the mini-keyboard
	PianoScrollView miniKeyboard;
	
	//Preferences and instrument settings
	SharedPreferences prefs;
	HeaderInstrument headerInstrument;
	View pianoHeader;
	boolean show_labels;
	
	//Layout elements
	Button headerInstrumentButton;
	
	//Instrument preloading dialog
	ProgressDialog pd;
	/**
	 * Created on the UI thread, so hideProgress can post the dismiss back from the loader thread.
	 */
	Handler mHandler = new Handler();
	
	//Boolean to check if we've finished loading everything
	boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.piano);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//Setup the vibrator
		this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		//Get the shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered only in onDestroy, so changes made in the Preferences screen while this one
		// is paused still reach onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		vibrate = prefs.getBoolean("piano_vibrate", true);
		show_labels = prefs.getBoolean("piano_label", false);

		//Specify the piano view
		piano = (PianoView) findViewById(R.id.pianoView);
		piano.setOnPianoPressListener(this);
		// Read only at creation; onSharedPreferenceChanged does not reapply it.
		piano.setWhiteKeysPerScreen(prefs.getInt("piano_per_screen", getResources().getInteger(R.integer.piano_white_keys_per_screen)));
		
		//Connect the scrollbar to the piano
		miniKeyboard = (PianoScrollView) findViewById(R.id.minikeyboard);
		miniKeyboard.setScrollableView(piano);
		miniKeyboard.setOnScrollListener(this);

		//Specify the piano note and octave back/forward buttons
		noteLeft = (ImageButton)findViewById(R.id.piano_header_note_back);
		noteLeft.setOnClickListener(this);
		octaveLeft = (ImageButton)findViewById(R.id.piano_header_octave_back);
    	octaveLeft.setOnClickListener(this);
    	noteRight = (ImageButton)findViewById(R.id.piano_header_note_forward);
    	noteRight.setOnClickListener(this);
    	octaveRight = (ImageButton)findViewById(R.id.piano_header_octave_forward);
    	octaveRight.setOnClickListener(this);
    	
    	//Specify the piano header element (for show/hide and setting the note labels)
    	pianoHeader = findViewById(R.id.piano_header);
    	setNoteLabels();
		
		//Initialize the piano instrument
		headerInstrumentButton = (Button) findViewById(R.id.piano_header_instrument);
    	// Starts on the last saved instrument index, 0 if none, and passes this as listener so a
    	// new pick reaches instrumentChanged.
    	headerInstrument = new HeaderInstrument(this, headerInstrumentButton, prefs.getInt("piano_last_instrument", 0), this);
		
		//Set the piano drawing range
		piano.setDrawingRange(LEFT_NOTE, RIGHT_NOTE);
	}
	
	protected void onPause() {
		//Save the last note the user scrolled to
		SharedPreferences.Editor prefedit = prefs.edit();
		// Stored as a whole white-key index: scrollX 530 with 40-px keys saves 13, dropping the
		// partly hidden key; onPianoResize multiplies it back.
		prefedit.putInt("piano_last_scroll_key", (int)(piano.getScrollX()/piano.getWhiteKeyWidth()));
		prefedit.commit();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		thread = new HandlerThread("musical_sound");
		thread.start();
		// Waits until the thread is running before asking for its looper.
		while (!thread.isAlive()) {}
		threadedHandler = new Handler(thread.getLooper());
		
		//Flurry integration
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Piano");
	}

	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
    protected void onStop() {
    	// The manager is released below, so a restart must rebuild it rather than reuse it.
    	loaded = false;
    	if (soundManager != null) {
    		soundManager.release();
    	}
    	thread.quit();
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
    protected void onRestart() {
    	// onRestart runs before onStart, so loading begins on its own thread before the sound
    	// thread is recreated.
    	loadInstrument();
    	super.onRestart();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		//Add the header toggle option and preferences
		menu.add(0, 0, 0, "Show/Hide Toolbar").setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, 1, 1, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			if (pianoHeader.getVisibility() == View.VISIBLE) {
				// GONE also gives the header's space back to the keyboard.
				pianoHeader.setVisibility(View.GONE);
			} else {
				pianoHeader.setVisibility(View.VISIBLE);
			}
		} else if (item.getItemId() == 1) {
			startActivity(new Intent(this, Preferences.class));
		}

		return true;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		//Get shared preferences of vibrate and note labels
		vibrate = sharedPreferences.getBoolean("piano_vibrate", true);
		show_labels = sharedPreferences.getBoolean("piano_label", false);
		setNoteLabels();
	}

	@Override
	public void onPianoKeyDown(View v, final int number) {
		// The single sound thread runs posts in order, so a key's up always follows its down.
		threadedHandler.post(new Runnable() {
			public void run() {
				keyboardTones[number] = soundManager.playSound(number);
				if (vibrate) {
					vibrator.vibrate(35);
				}
			}
		});
	}

	@Override
	public void onPianoKeyUp(View v, final int number) {
		threadedHandler.post(new Runnable() {
			public void run() {
				// -1 afterwards marks the key as released.
				soundManager.fadeStream(keyboardTones[number]);
				keyboardTones[number] = -1;
			}
		});
	}

	@Override
	public void onScroll(PianoScrollView scrollView) {
		//Load the sounds for the visible notes in the background
		new Thread(
			new Runnable() {
				public void run() {
					//Visible range padded by one note on each side, clamped to the keyboard
					int firstNote = Math.max(piano.getFirstVisibleNote()-1, LEFT_NOTE);
					int lastNote = Math.min(piano.getLastVisibleNote()+1, RIGHT_NOTE);
					soundManager.loadMore(firstNote, lastNote);
				}
			}
		).start();
	}

	@Override
	public void onAllPianoKeysUp(View v) {
	}
	
	@Override
	public void onPianoResize(View v) {
		//Scroll to the last saved key
		piano.scrollTo((int)(piano.getWhiteKeyWidth()*prefs.getInt("piano_last_scroll_key", 23)), 0);
		loadInstrument();
	}
	
	

	@Override
	public void onClick(View v) {
		//Snap to a white key, based on the pressed button
		double startOffsetRatio = (((double)piano.getScrollX())%piano.getWhiteKeyWidth())/piano.getWhiteKeyWidth();
		int newNote = (int)((double)piano.getScrollX()/piano.getWhiteKeyWidth());
		if (v == noteLeft) {
			// With little of the key hidden, step back one; otherwise snapping to the partial key
			// is itself the step back.
			if (startOffsetRatio < .33) {
				newNote--;
			}
		} else if (v == octaveLeft) {
			// An octave is seven white keys.
			newNote -= 7;
			if (startOffsetRatio > .33) {
				newNote++;
			}
		} else if (v == noteRight) {
			newNote++;
			if (startOffsetRatio > .66) {
				newNote++;
			}
		} else if (v == octaveRight) {
			newNote += 7;
			if (startOffsetRatio > .66) {
				newNote++;
			}
		}
		int newScroll = (int) (piano.getWhiteKeyWidth()*newNote);
		// Clamps so LEFT_NOTE's left edge and RIGHT_NOTE's right edge bound the view; the lower
		// bound is checked first.
		int maxScroll = piano.getNoteRect(RIGHT_NOTE).right-piano.getWidth();
		if (newScroll < piano.getNoteRect(LEFT_NOTE).left) {
			newScroll = piano.getNoteRect(LEFT_NOTE).left;
		} else if (newScroll > maxScroll) {
			newScroll = maxScroll;
		}
		
		piano.scrollTo(newScroll,0);
		
		//Invalidate the minikeyboard so it redraws
		miniKeyboard.invalidate();
		//Force-call scroll event
		onScroll(miniKeyboard);
	}

	@Override
	public void instrumentChanged(int previous, int current) {
		// Forces a full init so the new instrument's sounds are loaded.
		loaded = false;
		loadInstrument();
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putInt("piano_last_instrument", current);
		prefedit.commit();
	}
	
	private void loadInstrument() {
		if (loaded) {
			//If we've already loaded, just load the visible notes
			onScroll(miniKeyboard);
		} else {
			loaded = true;
			//Make sure we have a MIDI sound manager
			if (soundManager == null || !(soundManager instanceof MidiSoundManager)) {
				if (soundManager != null) {
					soundManager.release();
				}
				soundManager = new MidiSoundManager(this);
			}
			//Show progress if the instrument isn't preloaded yet
			if (!soundManager.isInstrumentPreloaded(headerInstrument.getCurrentInstrument())) {
				showProgress();
			}
			new Thread(
		    		new Runnable() {
		    			public void run() {
		    				int firstNote = Math.max(piano.getFirstVisibleNote()-1, LEFT_NOTE);
		    				int lastNote = Math.min(piano.getLastVisibleNote()+1, RIGHT_NOTE);
		    				// init runs off the UI thread for the padded visible range, then the
		    				// dialog is dismissed.
		    				soundManager.init(headerInstrument.getCurrentInstrument(), firstNote, lastNote);
		    				hideProgress();
		    			}
		    		}
		    	).start();
		}
	}
	
	private void setNoteLabels() {
		piano.showLabels(show_labels);
	}
	
    private void showProgress() {
    	if (pd == null) {
    		// The first call creates an indeterminate, non-cancelable dialog; later calls reshow
    		// it.
    		pd = ProgressDialog.show(this, "Please wait...", "Pre-loading instrument sounds", true, false);
    	} else {
    		pd.show();
    	}
    }
    
    private void hideProgress() {
    	mHandler.post(new Runnable() {
    	    public void run() {
        		if (pd != null) {
        			pd.dismiss();
        		}
    	    }
    	});
    }

}
