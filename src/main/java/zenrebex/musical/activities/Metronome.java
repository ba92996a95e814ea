/*
 * Drives the metronome screen on top of MetronomeService. onStart binds to the service; on
 * connection the screen copies the service's beats, bpm and note subdivision, syncs its views and
 * only then attaches listeners to the popup controls. The service calls tick on every beat, and
 * each call updates the beat counters and swings the arm animation. Tempo, note value and time
 * signature are picked in three header popups, or the tempo comes back as a result from
 * NumberInputDialog or BeatFinder. Each change updates the local fields and pushes all three to
 * the service, then restarts it.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import zenrebex.musical.R;
import zenrebex.musical.pro.popups.GalleryStylePopup;
import zenrebex.musical.pro.views.ImageRadioGroup;
import zenrebex.musical.services.MetronomeService;

public class Metronome extends Activity implements SeekBar.OnSeekBarChangeListener, ImageRadioGroup.OnCheckedChangeListener, View.OnClickListener {
	SeekBar bpmSeekBar;
	TextView bpmTextView;
	private TextView currentBeatText;
	private TextView currentSubBeatText;
	Button startStopButton;
	/**
	 * Null until the connection callback runs and again after a disconnect; onClick checks it
	 * before starting or stopping.
	 */
	MetronomeService mService = null;
	ImageRadioGroup noteValues, timeSignatures;

	ImageView metronomeTick;
	private View metronomeTickContainer;
	private View metronomeBackground;
	/**
	 * Created in onCreate on the UI thread; tick and connection callbacks post through it so that
	 * view work runs there.
	 */
	private Handler mHandler;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = ((MetronomeService.MetronomeBinder) service).getService();
			mService.setCallback(mCallback);
			// Reading the service's values first lets the screen reflect a metronome that was
			// already running before this screen opened.
			beats = mService.getBeats();
			bpm = mService.getBPM();
			notes = mService.getNotes();
			// Listeners are attached after the first sync, so the check() and setProgress calls in
			// syncViews do not call back into this activity on that first pass.
			mHandler.post(new Runnable() {
				public void run() {
					syncViews();
					bpmSeekBar.setOnSeekBarChangeListener(Metronome.this);
					noteValues.setOnCheckedChangeListener(Metronome.this);
					timeSignatures.setOnCheckedChangeListener(Metronome.this);
				}
			});
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mService.setCallback(null);
			mService = null;
		}
	};
	Button tap_bpm;
	Button type_bpm;
	LayoutInflater inflater;
	ImageButton headerNotes, headerTime;
	Button headerTempo;
	GalleryStylePopup headerNotePopup, headerTempoPopup, headerTimePopup;
	View headerNoteView, headerTempoView, headerTimeView;

	private MetronomeService.MetronomeCallback mCallback = new MetronomeService.MetronomeCallback() {
		public void tick(final int beat, final int note) {
			mHandler.post(new Runnable() {
				public void run() {
					currentBeatText.setText(beat + "");
					currentSubBeatText.setText(note + "");
					// swingClockwise flips on every tick, so the arm swings -15 to 15 degrees and then
					// back, pivoting at its horizontal centre and bottom edge.
					if (swingClockwise) {
						swingClockwise = false;
						RotateAnimation animation = new RotateAnimation(-15.0f, 15.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 1.0f);
						// One animation lasts one tick: 60000 ms a minute divided by bpm*notes
						// ticks a minute. For example, 120 bpm with eighth notes (2) gives 250 ms.
						// The division is integer division.
						animation.setDuration(60000 / (bpm * notes));
						animation.setInterpolator(new AccelerateInterpolator());
						metronomeTick.startAnimation(animation);
					} else {
						swingClockwise = true;
						RotateAnimation animation = new RotateAnimation(15.0f, -15.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 1.0f);
						animation.setDuration(60000 / (bpm * notes));
						animation.setInterpolator(new AccelerateInterpolator());
						metronomeTick.startAnimation(animation);
					}
				}

			});
		}
	};

	/**
	 * Progress 0 on the seek bar is 40 bpm, hence the default. The fields are volatile, so writes
	 * from the connection callback are seen by the posted runnables.
	 */
	private volatile int bpm = 40, beats = 4, notes = 1;
	/**
	 * True while a finger is on the seek bar, so drags restart the service once, on release,
	 * instead of on every step.
	 */
	boolean seekBarTracking = false;
	private volatile boolean swingClockwise = false;

	@Override
	/**
	 * Initialize all variables
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Metronome");
		setContentView(R.layout.metronome);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		metronomeTick = (ImageView) findViewById(R.id.metronome_tick);
		metronomeTickContainer = findViewById(R.id.metronome_tick_container);
		metronomeBackground = findViewById(R.id.metronome_background);

		currentBeatText = (TextView) findViewById(R.id.current_beat);
		currentSubBeatText = (TextView) findViewById(R.id.current_subbeat);

		startStopButton = (Button) findViewById(R.id.metronome_start_stop_button);
		startStopButton.setOnClickListener(this);

		headerTempo = (Button) findViewById(R.id.metronome_header_bpm);
		headerTempo.setOnClickListener(this);
		headerNotes = (ImageButton) findViewById(R.id.metronome_header_notes);

		headerNotes.setOnClickListener(this);
		headerTime = (ImageButton) findViewById(R.id.metronome_header_beats);

		headerTime.setOnClickListener(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The three popup layouts are inflated without a parent. Each popup is anchored to the
		// header button that opens it.
		headerNoteView = inflater.inflate(R.layout.metronome_note_select, null);
		headerNotePopup = new GalleryStylePopup(headerNotes, headerNoteView);

		// The popup controls are looked up in their inflated views, because they are not part of
		// the activity's layout.
		noteValues = (ImageRadioGroup) headerNoteView.findViewById(R.id.note_values);

		headerTimeView = inflater.inflate(R.layout.metronome_time_select, null);
		headerTimePopup = new GalleryStylePopup(headerTime, headerTimeView);

		timeSignatures = (ImageRadioGroup) headerTimeView.findViewById(R.id.metronometimesignature);

		headerTempoView = inflater.inflate(R.layout.metronome_tempo_select, null);
		headerTempoPopup = new GalleryStylePopup(headerTempo, headerTempoView);

		bpmSeekBar = (SeekBar) headerTempoView.findViewById(R.id.metronome_bpm_seek);
		bpmTextView = (TextView) headerTempoView.findViewById(R.id.metronome_bpm_display);
		type_bpm = (Button) headerTempoView.findViewById(R.id.type_bpm);
		type_bpm.setOnClickListener(this);
		tap_bpm = (Button) headerTempoView.findViewById(R.id.tap_bpm);

		tap_bpm.setOnClickListener(this);

		mHandler = new Handler();

	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Heights are read here because the views have been measured by the time focus arrives; in
		// onCreate getHeight would still be 0. Example: a background 500 px high gives a top
		// padding of 55, a container bottom margin of 110 and a tick bottom margin of -50.
		int height = metronomeBackground.getHeight();
		metronomeTickContainer.setPadding(0, (int) (height * 0.11), 0, 0);
		((FrameLayout.LayoutParams) metronomeTickContainer.getLayoutParams()).setMargins(0, 0, 0, (int) (height * 0.22));
		((FrameLayout.LayoutParams) metronomeTick.getLayoutParams()).setMargins(0, 0, 0, (int) (height * -0.1));

	}

	/**
	 * UI Related Methods Listener Methods
	 */
	private void syncViews() {
		// Requires a bound service and is called only from the connection runnable.
		// onProgressChanged is invoked directly with fromUser false to refresh both tempo labels
		// without a restart. Note or beat values outside 1 to 4 leave the radio groups and icons
		// unchanged.
		if (mService.isEnabled()) {
			startStopButton.setText("Stop");
		} else {
			startStopButton.setText("Start");
		}
		bpmSeekBar.setProgress(bpm - 40);
		onProgressChanged(bpmSeekBar, bpm - 40, false);
		switch (notes) {
		case 1: {
			noteValues.check(R.id.quarternote);
			headerNotes.setImageResource(R.drawable.metronome_note_1_black);
			break;
		}
		case 2: {
			noteValues.check(R.id.eighthnote);
			headerNotes.setImageResource(R.drawable.metronome_note_2_black);
			break;
		}
		case 3: {
			noteValues.check(R.id.tripletnotes);
			headerNotes.setImageResource(R.drawable.metronome_note_3_black);
			break;
		}
		case 4: {
			noteValues.check(R.id.sixteenthnote);
			headerNotes.setImageResource(R.drawable.metronome_note_4_black);
			break;
		}
		}
		switch (beats) {
		case 1: {
			timeSignatures.check(R.id.onefourtime);
			headerTime.setImageResource(R.drawable.metronome_time_1_black);
			break;
		}
		case 2: {
			timeSignatures.check(R.id.twofourtime);
			headerTime.setImageResource(R.drawable.metronome_time_2_black);
			break;
		}
		case 3: {
			timeSignatures.check(R.id.threefourtime);
			headerTime.setImageResource(R.drawable.metronome_time_3_black);
			break;
		}
		case 4: {
			timeSignatures.check(R.id.fourfourtime);
			headerTime.setImageResource(R.drawable.metronome_time_4_black);
			break;
		}
		}
	}

	private void stopMetronome() {
		// stopService ends the started state, while the binding made in onStart keeps the service
		// object usable for the next start.
		mService.stopTicking();
		stopService(new Intent(this, MetronomeService.class));
		startStopButton.setText("Start");
	}

	private void restartMetronome() {
		try {
			// Every setting change funnels through here, so beats, notes and bpm always reach the
			// service together before restart().
			mService.setBeats(beats);
			mService.setNotes(notes);
			mService.setBPM(bpm);
			mService.restart();
		} catch (Exception e) {
			// the service may not be bound yet
		}
	}

	private void startMetronome() {
		// Starting the service first keeps it running after onStop unbinds, so the metronome can
		// keep ticking while this screen is hidden.
		startService(new Intent(this, MetronomeService.class));
		mService.startTicking();
		startStopButton.setText("Stop");
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		seekBarTracking = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		seekBarTracking = false;
		// Applies a drag's final tempo with a single restart.
		restartMetronome();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		String italian = "";
		// The seek bar offset is undone here. Example: progress 80 gives 120 bpm, which is not
		// below 120 but is below 168, so it shows "Allegro". Tempos of 201 and above get an empty
		// name.
		bpm = progress + 40;
		if (bpm < 60) {
			italian = "Largo";
		} else if (bpm < 66) {
			italian = "Larghetto";
		} else if (bpm < 76) {
			italian = "Adagio";
		} else if (bpm < 108) {
			italian = "Andante";
		} else if (bpm < 120) {
			italian = "Moderato";
		} else if (bpm < 168) {
			italian = "Allegro";
		} else if (bpm < 201) {
			italian = "Presto";
		}
		bpmTextView.setText(bpm + " BPM" + " (" + italian + ")");
		headerTempo.setText(bpm + " BPM");
		// Key or trackball steps restart right away, drags wait for onStopTrackingTouch, and
		// programmatic changes (fromUser false) never restart.
		if (!seekBarTracking && fromUser)
			restartMetronome();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NumberInputDialog returns -2 for invalid input, -1 for cancel, or the BPM itself from 40
		// to 200, which can never clash with either code; Back ends either dialog with
		// RESULT_CANCELED (0), a cancel too.
		if (resultCode == -2) {
			//If invalid input, show error dialog message
			new AlertDialog.Builder(this).setMessage("BPM Invalid or Out of Range").setPositiveButton("OK", null).show();
		}
		else if (resultCode == -1 || resultCode == RESULT_CANCELED) {
			//if cancelled
		} else {
			// Both child activities use request code 0, so results are told apart only by value.
			// Setting the progress updates bpm and the labels through onProgressChanged without a
			// restart (fromUser is false), and the single restart follows. Example: a result of
			// 120 sets progress 80.
			bpmSeekBar.setProgress(resultCode - 40);
			restartMetronome();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bind to MetronomeService
		bindService(new Intent(this, MetronomeService.class), mConnection, Context.BIND_AUTO_CREATE);
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.onEvent("Metronome");
	}

	@Override
	public void onStop() {
		super.onStop();
		// The service outlives this screen, so it stops calling it; binding again sets it back.
		if (mService != null) mService.setCallback(null);
		try {
			unbindService(mConnection);
		} catch (Exception e) {

		}
		FlurryAgent.onEndSession(this);
	}

	public void onClick(View v) {
		if (v == type_bpm) {
			startActivityForResult(new Intent(this, NumberInputDialog.class), 0);
		} else if (v == tap_bpm) {
			startActivityForResult(new Intent(this, BeatFinder.class), 0);
		} else if (v == headerTempo) {
			headerTempoPopup.show();
		} else if (v == headerNotes) {
			headerNotePopup.show();
		} else if (v == headerTime) {
			headerTimePopup.show();
		} else if (mService != null) { // not yet bound: nothing to start or stop
			if (mService.isEnabled()) {
				stopMetronome();
			} else {
				startMetronome();
			}
		}
	}

	public void onCheckedChanged(ImageRadioGroup group, int checkedId) {
		// Maps the checked radio id to a note subdivision or a beat count and updates the matching
		// header icon. The restart below runs for any change, even an unrecognized id.
		if (group == noteValues) {
			switch (checkedId) {
			case R.id.quarternote: {
				notes = 1;
				headerNotes.setImageResource(R.drawable.metronome_note_1_black);
				break;
			}
			case R.id.eighthnote: {
				headerNotes.setImageResource(R.drawable.metronome_note_2_black);
				notes = 2;
				break;
			}
			case R.id.sixteenthnote: {
				headerNotes.setImageResource(R.drawable.metronome_note_4_black);
				notes = 4;
				break;
			}
			case R.id.tripletnotes: {
				headerNotes.setImageResource(R.drawable.metronome_note_3_black);
				notes = 3;
				break;
			}
			}
		} else if (group == timeSignatures) {
			switch (checkedId) {
			case R.id.onefourtime: {
				beats = 1;
				headerTime.setImageResource(R.drawable.metronome_time_1_black);
				break;
			}
			case R.id.twofourtime: {
				beats = 2;
				headerTime.setImageResource(R.drawable.metronome_time_2_black);
				break;
			}
			case R.id.threefourtime: {
				beats = 3;
				headerTime.setImageResource(R.drawable.metronome_time_3_black);
				break;
			}
			case R.id.fourfourtime: {
				beats = 4;
				headerTime.setImageResource(R.drawable.metronome_time_4_black);
				break;
			}
			}
		}
		restartMetronome();
	}

}
