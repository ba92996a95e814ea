/*
 * Shows two stacked, scrollable piano keyboards covering MIDI notes 21 to 108. Each keyboard has a
 * mini-keyboard scroller and header buttons that step it by one white key or by an octave. Key
 * presses are posted to a background HandlerThread created in onStart. That thread plays the note
 * through the sound manager and keeps the returned stream id per note, so the key-up can fade that
 * stream. Sounds for the visible notes, plus one note on each side, are loaded on plain worker
 * threads: fully by loadInstrument (after a piano resize, a restart or an instrument change), then
 * in steps on each scroll. Preferences supply vibration, labels, keys per screen, the last
 * instrument and the scroll position, which onPause saves as a white-key index and onPianoResize
 * restores.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import zenrebex.musical.R;
import zenrebex.musical.pro.audio.soundmanagers.MidiSoundManager;
import zenrebex.musical.pro.audio.soundmanagers.PianoSoundManager;
import zenrebex.musical.pro.header.HeaderInstrument;
import zenrebex.musical.pro.popups.GalleryStylePopup;
import zenrebex.musical.pro.views.PianoScrollView;
import zenrebex.musical.pro.views.PianoView;

public class Keyboard extends Activity implements PianoView.OnPianoPressListener, PianoScrollView.OnScrollListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, HeaderInstrument.InstrumentChangeListener
{
	// keyboard range to show (MIDI note numbers)
	static final int MIDDLE_C = 60;
	/**
	 * LEFT_NOTE and RIGHT_NOTE bound the drawing range, the clamp on the sound-loading range and
	 * the clamp in the header scroll buttons; 21 to 108 spans the 88 keys of a standard piano.
	 */
	static final int LEFT_NOTE = 21;
	static final int RIGHT_NOTE = 108;
	
	/**
	 * Created with the activity, so it posts to the UI thread; hideProgress uses it to dismiss the
	 * dialog from a worker thread.
	 */
	Handler mHandler = new Handler();
	
	//keyboard elements
	PianoView upperPiano;
	PianoView lowerPiano;
	PianoScrollView upperScroll;
	PianoScrollView lowerScroll;

	// header editing buttons
	ImageButton noteLeftUpper;
	ImageButton octaveLeftUpper;
	ImageButton noteRightUpper;
	ImageButton octaveRightUpper;

	ImageButton noteLeftLower;
	ImageButton octaveLeftLower;
	ImageButton noteRightLower;
	ImageButton octaveRightLower;

	// header instrument
	Button headerInstrumentButton;
	HeaderInstrument headerInstrument;

	// header scroll button
	ImageButton headerScrollButton;
	GalleryStylePopup headerScrollPopup;

	// header
	View pianoHeader;

	//audio elements
	
	PianoSoundManager soundManager;

	//thread utilities
	HandlerThread thread;
	/**
	 * Bound to the looper of thread, so key-down and key-up work runs off the UI thread, one at a
	 * time and in the order the events arrived.
	 */
	Handler threadedHandler;

	// loading vars
	boolean loaded = false;
	ProgressDialog pd;
	
	// vibration & note labels
	boolean vibrate, show_labels;
	Vibrator vibrator;
	SharedPreferences prefs;

	// touch utilities
	int[] upperKeyboardTones = new int[128];
	/**
	 * Indexed by MIDI note number (0 to 127), these hold the stream id that playSound returned for
	 * each sounding note, per keyboard, so the same note can sound on both keyboards
	 * independently; -1 after key-up.
	 */
	int[] lowerKeyboardTones = new int[128];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.keyboard);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// get preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		vibrate = prefs.getBoolean("keyboard_vibrate", true);
		show_labels = prefs.getBoolean("keyboard_label", false);

		// init piano views
		upperPiano = (PianoView) findViewById(R.id.upper_keyboard_pianoView);
		upperPiano.setOnPianoPressListener(this);
		// Both pianos get the same keys-per-screen value, so their white keys stay the same width;
		// onSharedPreferenceChanged relies on this when it rescrolls both pianos with the upper
		// piano's width.
		upperPiano.setWhiteKeysPerScreen(prefs.getInt("keyboard_per_screen", getResources().getInteger(R.integer.piano_white_keys_per_screen)));
		
		lowerPiano = (PianoView) findViewById(R.id.lower_keyboard_pianoView);
		lowerPiano.setOnPianoPressListener(this);
		lowerPiano.setWhiteKeysPerScreen(prefs.getInt("keyboard_per_screen", getResources().getInteger(R.integer.piano_white_keys_per_screen)));
		
		// set up linked touches
		linkPianoViews(lowerPiano, upperPiano, 1);
		linkPianoViews(upperPiano, lowerPiano, -1);

		// setup mini-scrollers
		upperScroll = (PianoScrollView) findViewById(R.id.upper_keyboard_minikeyboard);

		upperScroll.setScrollableView(upperPiano);
		upperScroll.setOnScrollListener(this);

		lowerScroll = (PianoScrollView) findViewById(R.id.lower_keyboard_minikeyboard);

		lowerScroll.setScrollableView(lowerPiano);
		lowerScroll.setOnScrollListener(this);

		// header elements
		noteLeftUpper = (ImageButton) findViewById(R.id.upper_keyboard_header_note_back);
		noteLeftUpper.setOnClickListener(this);

		octaveLeftUpper = (ImageButton) findViewById(R.id.upper_keyboard_header_octave_back);
		octaveLeftUpper.setOnClickListener(this);

		noteRightUpper = (ImageButton) findViewById(R.id.upper_keyboard_header_note_forward);
		noteRightUpper.setOnClickListener(this);

		octaveRightUpper = (ImageButton) findViewById(R.id.upper_keyboard_header_octave_forward);
		octaveRightUpper.setOnClickListener(this);

		noteLeftLower = (ImageButton) findViewById(R.id.lower_keyboard_header_note_back);
		noteLeftLower.setOnClickListener(this);

		octaveLeftLower = (ImageButton) findViewById(R.id.lower_keyboard_header_octave_back);
		octaveLeftLower.setOnClickListener(this);

		noteRightLower = (ImageButton) findViewById(R.id.lower_keyboard_header_note_forward);
		noteRightLower.setOnClickListener(this);

		octaveRightLower = (ImageButton) findViewById(R.id.lower_keyboard_header_octave_forward);
		octaveRightLower.setOnClickListener(this);

		pianoHeader = findViewById(R.id.piano_header);

		setNoteLabels();

		// instrument elements
		headerInstrumentButton = (Button) findViewById(R.id.piano_header_instrument);
		// Restores the last chosen instrument index (0 if none is saved); this activity receives
		// the change callbacks through instrumentChanged.
		headerInstrument = new HeaderInstrument(this, headerInstrumentButton, prefs.getInt("keyboard_last_instrument", 0), this);

		upperPiano.setDrawingRange(LEFT_NOTE, RIGHT_NOTE);
		lowerPiano.setDrawingRange(LEFT_NOTE, RIGHT_NOTE);

		headerScrollButton = (ImageButton) findViewById(R.id.piano_header_scroll);
		
		// On extra-large screens the headers stay in the layout and the scroll button is hidden,
		// so headerScrollPopup stays null there; otherwise both headers move into a popup opened
		// from the scroll button.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			headerScrollButton.setVisibility(View.GONE);
		}
		else
		{
			ViewGroup root = (ViewGroup)findViewById(R.id.layout_root);

			// move both headers into a popup container
			View upperHeader = findViewById(R.id.upper_keyboard_header);
			View lowerHeader = findViewById(R.id.lower_keyboard_header);

			// A view must be removed from its parent before it can be added to another, or addView
			// throws IllegalStateException.
			root.removeView(upperHeader);
			root.removeView(lowerHeader);

			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			container.addView(upperHeader);
			container.addView(lowerHeader);

			// add padding
			int padding = (int) (5 * getResources().getDisplayMetrics().density);
			pianoHeader.setPadding(padding, padding, padding, padding);

			headerScrollPopup = new GalleryStylePopup(headerScrollButton, container);

			headerScrollButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					headerScrollPopup.show();
				}
			});
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A new thread is made on each start and quit in onStop, so threadedHandler always targets
		// the current looper.
		thread = new HandlerThread("musical_sound");
		thread.start();

		// wait until the thread is running before using its looper
		while (!thread.isAlive())
		{
		}

		threadedHandler = new Handler(thread.getLooper());

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Piano");
	}

	@Override
	protected void onStop()
	{
		// Clearing loaded makes the loadInstrument call in onRestart run the full init again; the
		// released manager is already a MidiSoundManager, so it is re-initialised rather than
		// replaced.
		loaded = false;
		if (soundManager != null)
		{
			soundManager.release();
		}
		// After quit, key events posted to threadedHandler are not run until onStart creates a new
		// thread.
		thread.quit();
		
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		loadInstrument();
		super.onRestart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the values matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Show/Hide Toolbar").setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, 1, 1, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 0)
		{
			if (pianoHeader.getVisibility() == View.VISIBLE)
			{
				pianoHeader.setVisibility(View.GONE);
			}
			else
			{
				pianoHeader.setVisibility(View.VISIBLE);
			}
		}
		else if (item.getItemId() == 1)
		{
			startActivity(new Intent(this, Preferences.class));
		}

		return true;
	}

	/**
	 * Reads every setting again whatever key changed. The scroll position is kept as a white-key
	 * index: scrollX 450 at width 30 is key 15, and if the width becomes 40 the view scrolls to
	 * 600, so the same leftmost key stays in view.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		vibrate = sharedPreferences.getBoolean("keyboard_vibrate", true);
		show_labels = sharedPreferences.getBoolean("keyboard_label", false);

		// check width change
		int newPerScreen = prefs.getInt("keyboard_per_screen", getResources().getInteger(R.integer.piano_white_keys_per_screen));
		// Read before setWhiteKeysPerScreen changes the width, so the old and new widths can be
		// compared.
		float oldWhiteKeyWidth = upperPiano.getWhiteKeyWidth();
		int upperWhite = (int) (upperPiano.getScrollX() / upperPiano.getWhiteKeyWidth());
		int lowerWhite = (int) (lowerPiano.getScrollX() / lowerPiano.getWhiteKeyWidth());
		
		upperPiano.setWhiteKeysPerScreen(newPerScreen);
		lowerPiano.setWhiteKeysPerScreen(newPerScreen);
		
		float newWhiteKeyWidth = upperPiano.getWhiteKeyWidth();
		
		if (oldWhiteKeyWidth != newWhiteKeyWidth)
		{
			upperPiano.scrollTo((int) (upperWhite * newWhiteKeyWidth), 0);
			lowerPiano.scrollTo((int) (lowerWhite * newWhiteKeyWidth), 0);
		}

		setNoteLabels();
	}

	@Override
	protected void onPause()
	{
		// save scroll
		SharedPreferences.Editor prefedit = prefs.edit();
		
		// Saved as a white-key index, not in pixels, so the position can be restored after the key
		// width changes; the cast rounds down, so scrollX 95 at width 30 saves key 3.
		prefedit.putInt("keyboard_upper_last_scroll_key", (int) (upperPiano.getScrollX() / upperPiano.getWhiteKeyWidth()));
		prefedit.putInt("keyboard_lower_last_scroll_key", (int) (lowerPiano.getScrollX() / lowerPiano.getWhiteKeyWidth()));
		prefedit.commit();
		super.onPause();
	}

	public void onPianoKeyDown(final View v, final int number)
	{
		// Runs on the sound thread; the stream id is stored so onPianoKeyUp can fade that exact
		// stream.
		threadedHandler.post(new Runnable()
		{
			public void run()
			{
				if (v == upperPiano)
				{
					upperKeyboardTones[number] = soundManager.playSound(number);
				}
				else
				{
					lowerKeyboardTones[number] = soundManager.playSound(number);
				}
				
				if (vibrate)
				{
					// A 35 ms pulse for each key press.
					vibrator.vibrate(35);
				}
			}
		});
	}

	public void onPianoKeyUp(final View v, final int number)
	{
		threadedHandler.post(new Runnable()
		{
			public void run()
			{
				if (v == upperPiano)
				{
					// Fades the stream recorded at key-down, then marks the note as having no
					// stream.
					soundManager.fadeStream(upperKeyboardTones[number]);
					upperKeyboardTones[number] = -1;
				}
				else
				{
					soundManager.fadeStream(lowerKeyboardTones[number]);
					lowerKeyboardTones[number] = -1;
				}
			}
		});
	}

	public void onAllPianoKeysUp(View v)
	{
	}

	public void onPianoResize(View v)
	{
		// Scrolls to the saved white-key index times the key width (defaults 23 upper, 30 lower);
		// width 40 and index 23 give 920 px. The sounds are loaded only now, once the visible
		// range is known.
		v.scrollTo((int) (((PianoView) v).getWhiteKeyWidth() * (v == upperPiano ? prefs.getInt("keyboard_upper_last_scroll_key", 23) : prefs.getInt("keyboard_lower_last_scroll_key", 30))), 0);
		
		// load instrument
		loadInstrument();
	}

	/**
	 * Each call starts a new thread that loads the visible range widened by one note and clamped
	 * to 21 to 108. A visible range of 60 to 72 loads 59 to 73; a range of 21 to 33 loads 21 to
	 * 34.
	 */
	public void onScroll(final PianoScrollView v)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (v == upperScroll)
				{
					int upperFirstNote = Math.max(upperPiano.getFirstVisibleNote() - 1, LEFT_NOTE);
					int upperLastNote = Math.min(upperPiano.getLastVisibleNote() + 1, RIGHT_NOTE);
					
					soundManager.loadMore(upperFirstNote, upperLastNote);
				}
				else
				{
					// load more lower piano sounds
					int lowerFirstNote = Math.max(lowerPiano.getFirstVisibleNote() - 1, LEFT_NOTE);
					int lowerLastNote = Math.min(lowerPiano.getLastVisibleNote() + 1, RIGHT_NOTE);
					
					soundManager.loadMore(lowerFirstNote, lowerLastNote);
				}
			}
		}).start();
	}

	public void onClick(View v)
	{
		PianoView piano;
		PianoScrollView miniKeyboard;
		// Any button that is not one of the four upper buttons acts on the lower keyboard.
		if (v == noteLeftUpper || v == octaveLeftUpper || v == noteRightUpper || v == octaveRightUpper)
		{
			piano = upperPiano;
			miniKeyboard = upperScroll;
		}
		else
		{
			piano = lowerPiano;
			miniKeyboard = lowerScroll;
		}

		// find the current key that we are on
		double startOffsetRatio = (piano.getScrollX() % piano.getWhiteKeyWidth() / piano.getWhiteKeyWidth());
		int newNote = (int) (piano.getScrollX() / piano.getWhiteKeyWidth());

		// If less than a third of the key is hidden, this steps back one key; otherwise it snaps
		// to the start of the current key. A ratio of 0.25 gives key 2 (80 px); a ratio of 0.5
		// keeps key 3 (120 px).
		if (v == noteLeftUpper || v == noteLeftLower)
		{
			if (startOffsetRatio < 0.33)
			{
				newNote -= 1;
			}
		}
		else if (v == octaveLeftUpper || v == octaveLeftLower)
		{
			// An octave is 7 white keys; if more than a third of the current key is hidden, it
			// lands one key later.
			newNote -= 7;
			if (startOffsetRatio > 0.33)
			{
				newNote += 1;
			}
		}
		else if (v == noteRightUpper || v == noteRightLower)
		{
			// Moves to the next key, or two keys on if more than two thirds of the current key is
			// already hidden.
			newNote += 1;
			if (startOffsetRatio > 0.66)
			{
				newNote += 1;
			}
		}
		else if (v == octaveRightUpper || v == octaveRightLower)
		{
			newNote += 7;
			if (startOffsetRatio > 0.66)
			{
				newNote += 1;
			}
		}

		int newScroll = (int) (piano.getWhiteKeyWidth() * newNote);

		// The scroll is kept between the left edge of note 21 and the offset that puts the right
		// edge of note 108 at the view's right edge.
		int maxScroll = piano.getNoteRect(RIGHT_NOTE).right - piano.getWidth();

		if (newScroll < piano.getNoteRect(LEFT_NOTE).left)
		{
			newScroll = piano.getNoteRect(LEFT_NOTE).left;
		}
		else if (newScroll > maxScroll)
		{
			newScroll = maxScroll;
		}
		piano.scrollTo(newScroll, 0);

		// The mini-keyboard is redrawn to show the new position, and onScroll loads the sounds for
		// the notes now in view.
		miniKeyboard.invalidate();

		onScroll(miniKeyboard);
	}

	public void instrumentChanged(int previous, int current)
	{
		// Clearing loaded makes loadInstrument run a full init for the new instrument; commit
		// writes the choice at once.
		loaded = false;
		loadInstrument();

		// save to shared preferences
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putInt("keyboard_last_instrument", current);
		prefedit.commit();
	}

	private void loadInstrument()
	{
		// Once loaded, only the ranges around the current views are extended.
		if(loaded)
		{
			onScroll(upperScroll);
			onScroll(lowerScroll);
		}
		else
		{
			loaded = true;
			
			// reset sound manager if needed
			if (soundManager == null || !(soundManager instanceof MidiSoundManager))
			{
				if (soundManager != null)
				{
					soundManager.release();
				}
	
				soundManager = new MidiSoundManager(this);
			}
	
			// preload instrument
			if (!soundManager.isInstrumentPreloaded(headerInstrument.getCurrentInstrument()))
			{
				showProgress();
			}
	
			new Thread(new Runnable()
			{
				public void run()
				{
					int upperFirstNote = Math.max(upperPiano.getFirstVisibleNote() - 1, LEFT_NOTE);
					int upperLastNote = Math.min(upperPiano.getLastVisibleNote() + 1, RIGHT_NOTE);
	
					// init loads the instrument with the upper piano's range; the lower piano's
					// range is then added with loadMore.
					soundManager.init(headerInstrument.getCurrentInstrument(), upperFirstNote, upperLastNote);
	
					// load more lower piano sounds
					int lowerFirstNote = Math.max(lowerPiano.getFirstVisibleNote() - 1, LEFT_NOTE);
					int lowerLastNote = Math.min(lowerPiano.getLastVisibleNote() + 1, RIGHT_NOTE);
	
					soundManager.loadMore(lowerFirstNote, lowerLastNote);
					// Dismissal is posted to the UI thread, because dialogs must be touched on the
					// UI thread.
					hideProgress();
				}
			}).start();
		}
	}

	private void setNoteLabels()
	{
		upperPiano.showLabels(show_labels);
		lowerPiano.showLabels(show_labels);
	}

	private void showProgress()
	{
		// The dialog is created once and shown again later; it is indeterminate and cannot be
		// cancelled.
		if (pd == null)
		{
			pd = ProgressDialog.show(this, "Please wait...", "Pre-loading instrument sounds", true, false);
		}
		else
		{
			pd.show();
		}
	}

	private void hideProgress()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (pd != null)
					pd.dismiss();
			}
		});
	}

	private void linkPianoViews(final PianoView piano, final PianoView otherPiano, final int location)
	{
		piano.post(new Runnable()
		{
			public void run()
			{
				piano.setOnTouchListener(new View.OnTouchListener()
				{
	
					public boolean onTouch(View v, MotionEvent event)
					{
						// forward the touch to the other piano, shifted into its coordinates
						int difference = piano.getTop() - otherPiano.getTop();
						event.offsetLocation(0, difference);
						
						otherPiano.onTouchEvent(event);
						event.offsetLocation(0, -difference);
						return false;
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registration in onCreate.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
