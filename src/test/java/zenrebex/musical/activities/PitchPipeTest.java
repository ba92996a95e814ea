/*
 * Checks the PitchPipe activity through its MediaPlayer's shadow; a fresh activity is built before
 * each test and paused after it. Choosing a note button loads that note's raw tone and starts it
 * silent, pressing the pipe or a note raises the left volume to 1, and lifting sets it back to 0.
 * With the blowing check box on, a SoundMeter reads the level set on ShadowMicrophone, and a
 * periodic poll turns it into the volume, which the tests wait for through Device.idleUntil or
 * polls().
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import zenrebex.musical.Device;
import zenrebex.musical.R;
import zenrebex.musical.ShadowMicrophone;
import zenrebex.musical.pro.audio.SoundMeter;

@RunWith(RobolectricTestRunner.class)
public class PitchPipeTest
{
	ActivityController<PitchPipe> controller;
	PitchPipe pipe;

	@Before
	public void open()
	{
		Device.setUp();
		controller = Robolectric.buildActivity(PitchPipe.class).setup();
		pipe = controller.get();
	}

	@After
	public void close()
	{
		// Pausing stops the player, as leavingStopsTheSound checks, so no test leaves it playing.
		controller.pause();
	}

	@Test
	public void pickingANoteLoadsItsTone()
	{
		// The AG button loads ga4 and starts it at volume 0, so the tone is running but silent
		// until pressed.
		pipe.findViewById(R.id.radioButtonAG).performClick();
		assertEquals(R.raw.ga4, player().getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		assertEquals(0f, player().getLeftVolume(), 0);
	}

	@Test
	public void pressingThePipeSoundsItAndLiftingSilencesIt()
	{
		press(MotionEvent.ACTION_DOWN);
		// With no button chosen, the pipe plays c4.
		assertEquals(R.raw.c4, player().getSourceResId());
		assertEquals(1f, player().getLeftVolume(), 0);
		press(MotionEvent.ACTION_UP);
		assertEquals(0f, player().getLeftVolume(), 0);
	}

	@Test
	public void pressingANoteSoundsThatNote()
	{
		android.view.View e = pipe.findViewById(R.id.radioButtonE);
		// Center of the E button, computed from its left, top, width and height, and sent to
		// pitchPipe at that point.
		float x = e.getLeft() + e.getWidth() / 2f, y = e.getTop() + e.getHeight() / 2f;
		pipe.pitchPipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(R.raw.e4, player().getSourceResId());
		assertEquals(1f, player().getLeftVolume(), 0);
		pipe.pitchPipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(0f, player().getLeftVolume(), 0);
	}

	@Test
	public void blowingSetsTheVolumeUntilTheSwitchIsOff() throws Exception
	{
		pipe.findViewById(R.id.blowingCheckBox).performClick();
		assertNotNull(pipe.soundmeter);
		// A level of 30000 is past the loud end, so the volume reaches 1.
		ShadowMicrophone.level = 30000;
		// The volume changes only when the poll runs, so the test waits for it instead of checking
		// at once.
		Device.idleUntil(() -> player().getLeftVolume() > 0.99f);
		assertEquals(1f, player().getLeftVolume(), 0.001);
		SoundMeter meter = pipe.soundmeter;
		pipe.findViewById(R.id.blowingCheckBox).performClick();
		// Turning the switch off drops the meter and silences the player.
		assertNull(pipe.soundmeter);
		assertEquals(0, meter.getAmplitude(), 0);	// stopped: it no longer hears the microphone
		assertEquals(0f, player().getLeftVolume(), 0);
	}

	@Test
	public void blowingStillSoundsAfterLeavingAndReturning() throws Exception
	{
		pipe.findViewById(R.id.blowingCheckBox).performClick();
		// A full pause, stop, restart and resume cycle; afterwards the meter must still drive the
		// volume.
		controller.pause().stop().restart().start().resume();
		ShadowMicrophone.level = 30000;
		Device.idleUntil(() -> player().getLeftVolume() > 0.99f);
		assertEquals(1f, player().getLeftVolume(), 0.001);
	}

	@Test
	public void blowVolumeRule() throws Exception
	{
		pipe.findViewById(R.id.blowingCheckBox).performClick();
		ShadowMicrophone.level = 28500;		// loud: (28500 - 27000) / 3000
		// Worked: (28500 − 27000) / 3000 = 0.5.
		Device.idleUntil(() -> Math.abs(player().getLeftVolume() - 0.5f) < 0.001);
		assertEquals(0.5f, player().getLeftVolume(), 0.001);
		ShadowMicrophone.level = 0;			// nothing recorded: the volume stays
		polls();
		assertEquals(0.5f, player().getLeftVolume(), 0.001);
		ShadowMicrophone.level = 1000;		// quiet
		// A quiet level sets the volume to 0 rather than holding it.
		Device.idleUntil(() -> player().getLeftVolume() == 0f);
		assertEquals(0f, player().getLeftVolume(), 0);
		press(MotionEvent.ACTION_DOWN);		// a pressed pipe keeps full volume
		ShadowMicrophone.level = 28500;
		polls();
		// While the pipe is pressed, the loud level that alone gives 0.5 leaves the volume at 1.
		assertEquals(1f, player().getLeftVolume(), 0);
	}

	@Test
	public void leavingStopsTheSound()
	{
		controller.pause();
		// Pausing stops the player outright rather than only muting it.
		assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
	}

	@Test
	public void mainMenuReturns()
	{
		RoboMenu menu = new RoboMenu(pipe);
		pipe.onCreateOptionsMenu(menu);
		// Item 0 of the options menu finishes the activity.
		pipe.onOptionsItemSelected(menu.getItem(0));
		assertTrue(pipe.isFinishing());
	}

	ShadowMediaPlayer player()
	{
		return shadowOf(pipe.player);
	}

	/** Touches the pipe beside the note marks. */
	void press(int action)
	{
		// 10 px from the right edge, at y 40.
		pipe.pitchPipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pipe.pitchPipe.getWidth() - 10, 40, 0));
	}

	/** Lets the 250 ms poll run a few times. */
	static void polls() throws Exception
	{
		// 600 ms covers at least two 250 ms polls; idle then runs what they posted to the main
		// looper.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
