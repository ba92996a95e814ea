/*
 * Plays a pitch pipe: a looping MediaPlayer for the selected note runs silently, and touching a
 * note or the pipe raises it to full volume until release. With the blowing checkbox ticked, a
 * Timer polls a SoundMeter every 250 ms through the UI handler and sets the player's volume from
 * the measured level. onResume rebuilds the player for the checked note and restarts metering,
 * onPause stops player, timer and meter, and onDestroy releases the player.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

import zenrebex.musical.R;
import zenrebex.musical.pro.audio.SoundMeter;

public class PitchPipe extends Activity implements RadioGroup.OnCheckedChangeListener,
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

	// media player
	MediaPlayer player;
	
	// checkbox
	CheckBox blowingCheckBox;
	//radiogroup for pitch pipe selection
	RadioGroup pitchPipe;
	//handler for analysing blowing sound
	Handler mHandler;
	// timer for recording
	Timer timer;
	// object that records
	SoundMeter soundmeter;

	int currentNumber = 0;
	double averageTime = 0;
	double currentTime = 0;
	
	volatile float test;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pitch Pipe");
		setContentView(R.layout.pitchpipe);

		// set button graphics for pitchpipe
		((RadioButton) findViewById(R.id.radioButtonB))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonC2))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonC1))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonCD))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonAB))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonD))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonA))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonDE))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonAG))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonE))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonG))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonF))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		((RadioButton) findViewById(R.id.radioButtonFG))
				.setButtonDrawable(R.drawable.pitchpipeselection);
		
		// set listeners on radio group
		((RadioGroup) findViewById(R.id.pitchSelection))
				.setOnCheckedChangeListener(this);
		// Clickable lets the group receive the touches after ACTION_DOWN and become pressed, which
		// the timer checks.
		findViewById(R.id.pitchSelection)
				.setOnTouchListener(this);
		findViewById(R.id.pitchSelection)
				.setClickable(true);

		pitchPipe = (RadioGroup) findViewById(R.id.pitchSelection);
		// A note's button takes the touches on it, so it sounds as the pipe does.
		for (int i = 0; i < pitchPipe.getChildCount(); i++) {
			pitchPipe.getChildAt(i).setOnTouchListener(this);
		}
		blowingCheckBox = (CheckBox) findViewById(R.id.blowingCheckBox);
		blowingCheckBox.setOnCheckedChangeListener(this);
		
		// create media player
		player = MediaPlayer.create(this, R.raw.c4);
		if (player != null) {
			player.setLooping(true);
			player.setVolume(0, 0);
			player.start();
		}
		
		mHandler = new Handler();
	}

	/**
	 * Cancels any earlier timer so only one polls the meter.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
		}
		
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Posted to mHandler so the player and widgets are used on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						try {
							double amplitude = soundmeter.getAmplitude() * 2700;
							// no amplitude means nothing was recorded
							if (amplitude != 0) {
								// A raw level of 10 gives 27000 and volume 0, 11 gives 0.9, 12
								// gives 1.8; lower levels clamp to 0.
								float volume = (float) ((amplitude-27000)/3000);
								if (volume < 0) {
									volume = 0;
								}
								// While the pipe is held, touch keeps full volume and the meter
								// leaves it alone.
								if (blowingCheckBox.isChecked() && !pitchPipe.isPressed()) {
									player.setVolume(volume, volume);
								} else if (!blowingCheckBox.isChecked() && !pitchPipe.isPressed()) {
									player.setVolume(0, 0);
								}
							}
						} catch (Exception e) {
						}
					}
				});
			}
		}, 0, 250);
	}

	protected void onResume() {
		super.onResume();
		
		// Clears any leftover timer and meter, rebuilds the player for the checked note, then
		// restarts metering, so a player exists before metering sets its volume.
		try {
			timer.cancel();
		} catch (Exception ex) {}
		try {
			soundmeter.stop();
		}catch (Exception ex) {}
		soundmeter = null;
		
		try {
			onCheckedChanged(pitchPipe, pitchPipe.getCheckedRadioButtonId());
		} catch (Exception ex) {}
		// A ticked blow switch meters again, as ticking it does.
		if (blowingCheckBox.isChecked()) onCheckedChanged(blowingCheckBox, true);
	}
	
	protected void onPause() {
		super.onPause();
		try {
			// A stopped player is not restarted; onResume builds a new one.
			player.stop();
		} catch (Exception ex) {}
		try {
			timer.cancel();
		} catch (Exception ex) {}
		try {
			soundmeter.stop();
		}catch (Exception ex) {}
		soundmeter = null;
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (player != null) {
			// The old player is released before its replacement is created, so only one plays.
			player.reset();
			player.release();
		}
		
		// Each note's button maps to its own raw sound resource; an id no case names, such as -1
		// with nothing checked, creates nothing.
		switch (checkedId) {
		case R.id.radioButtonC1:
			player = MediaPlayer.create(this, R.raw.c4);
			break;
		case R.id.radioButtonB:
			player = MediaPlayer.create(this, R.raw.b4);
			break;
		case R.id.radioButtonC2:
			player = MediaPlayer.create(this, R.raw.c5);
			break;
		case R.id.radioButtonCD:
			player = MediaPlayer.create(this, R.raw.cd4);
			break;
		case R.id.radioButtonAB:
			player = MediaPlayer.create(this, R.raw.ab4);
			break;
		case R.id.radioButtonD:
			player = MediaPlayer.create(this, R.raw.d4);
			break;
		case R.id.radioButtonA:
			player = MediaPlayer.create(this, R.raw.a4);
			break;
		case R.id.radioButtonDE:
			player = MediaPlayer.create(this, R.raw.de4);
			break;
		case R.id.radioButtonAG:
			player = MediaPlayer.create(this, R.raw.ga4);
			break;
		case R.id.radioButtonE:
			player = MediaPlayer.create(this, R.raw.e4);
			break;
		case R.id.radioButtonG:
			player = MediaPlayer.create(this, R.raw.g4);
			break;
		case R.id.radioButtonF:
			player = MediaPlayer.create(this, R.raw.f4);
			break;
		case R.id.radioButtonFG:
			player = MediaPlayer.create(this, R.raw.fg4);
			break;
		}
		
		// create may return null; a new tone starts silent until touched.
		if (player != null) {
			player.setLooping(true);
			player.setVolume(0, 0);
			player.start();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Checking the note first runs onCheckedChanged, which builds its player, so the volume
		// change below reaches the new tone.
		if (event.getAction() == MotionEvent.ACTION_DOWN && v != pitchPipe) {
			// A pressed note is picked first, so its own tone sounds.
			pitchPipe.check(v.getId());
		}
		if (player != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				player.setVolume(1, 1);
			}
			
			// Only ACTION_UP silences; other actions leave the volume as it is.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				player.setVolume(0, 0);
			}
		}

		// Returning false lets the radio group, or the note's button, still handle the touch.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ticking starts a fresh meter and timer; unticking stops both. Either way the player goes
		// silent.
		if (isChecked) {
			soundmeter = new SoundMeter();
			soundmeter.start();
			startTimer();
		} else {
			try {
				timer.cancel();
			} catch (Exception ex) {}
			try {
				soundmeter.stop();
			}catch (Exception ex) {}
			soundmeter = null;
		}
		if (player != null) player.setVolume(0, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// add the "main menu" item to return
		menu.add("Main Menu").setIcon(R.drawable.mainmenu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
	
	//Flurry integration
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Pitch Pipe");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause only stopped the player; a resume would have made a new one.
		if (player != null) player.release();
	}
}
