/*
 * Tests the Metronome screen with its bound service and the two tempo dialogs, NumberInputDialog
 * and BeatFinder. Each test builds the screen with open(), which waits until the service is bound.
 * The buttons then drive the service, whose state is read from its getters, the wake lock and the
 * notification. The tempo dialogs are built on their own from the request the screen started, and
 * their result code is handed back to the screen with receiveResult. The tests cover start and
 * stop, changes made from the header popups while running, typed and tapped tempos, and the 40 to
 * 200 range.
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import zenrebex.musical.Device;
import zenrebex.musical.R;
import zenrebex.musical.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetronomeTest
{
	static ActivityController<Metronome> open() throws Exception
	{
		// Idles until mService is set, since the buttons act on the bound service, then gives the
		// window focus as on a device.
		ActivityController<Metronome> c = Robolectric.buildActivity(Metronome.class).setup();
		Device.idleUntil(() -> c.get().mService != null);
		return c.windowFocusChanged(true);
	}

	static String text(Activity a, int id)
	{
		// Idles the main looper first, so updates posted to the view are applied before its text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int image(Activity a, int id)
	{
		// The resource id the button's drawable was made from, which tells which note or time
		// picture is shown.
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static List<Notification> notifications(Activity a)
	{
		return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Start before the service is bound is no crash; it waits for the service. */
	@Test
	public void startBeforeTheServiceIsBoundDoesNothing()
	{
		// Only create() runs, so no service is bound yet; the click must leave mService null and
		// not throw.
		Metronome m = Robolectric.buildActivity(Metronome.class).create().get();
		m.findViewById(R.id.metronome_start_stop_button).performClick();
		assertEquals(null, m.mService);
	}

	/** Opens the tempo popup, presses Type or Tap there and returns the request it started. */
	static Intent ask(Metronome m, int button)
	{
		m.findViewById(R.id.metronome_header_bpm).performClick();
		m.headerTempoView.findViewById(button).performClick();
		// The popup's button starts an activity for a result. Its intent is returned so a test can
		// build the dialog from it and feed the result back.
		return shadowOf(m).getNextStartedActivityForResult().intent;
	}

	/** Types text into NumberInputDialog and presses OK, or Cancel when text is null. */
	static int typed(Intent request, String text)
	{
		NumberInputDialog d = Robolectric.buildActivity(NumberInputDialog.class, request).setup().get();
		((EditText) d.findViewById(R.id.currentBPMInput)).setText(text);
		// OK when there is text and Cancel when it is null; the code the dialog finishes with is
		// returned.
		d.findViewById(text == null ? R.id.cancelButton0 : R.id.okButton0).performClick();
		assertTrue(d.isFinishing());
		return shadowOf(d).getResultCode();
	}

	/** BeatFinder times the taps by the machine's clock. */
	static void tap(Activity b, int id, long millisLater) throws InterruptedException
	{
		// Sleeps for real before the click, so the gap since the previous tap is at least
		// millisLater.
		Thread.sleep(millisLater);
		b.findViewById(id).performClick();
	}

	@Test
	public void startTicksAndStopEndsIt() throws Exception
	{
		Device.setUp();
		Metronome m = open().get();
		m.findViewById(R.id.metronome_start_stop_button).performClick();
		assertEquals("Stop", text(m, R.id.metronome_start_stop_button));
		assertTrue(m.mService.isEnabled());
		// Running holds a wake lock and posts an ongoing notification at the default 40 BPM, whose
		// tap reopens Metronome.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Notification n = notifications(m).get(0);
		assertEquals("Running at 40 beats per minute", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Metronome.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Waits for the second beat, with the sub-beat still at 1.
		Device.idleUntil(() -> text(m, R.id.current_beat).equals("2"));
		assertEquals("2", text(m, R.id.current_beat));
		assertEquals("1", text(m, R.id.current_subbeat));
		assertTrue(shadowOf(m.metronomeTick).getAnimations().get(0) instanceof RotateAnimation);
		Start.screenshot(m, "metronome");

		m.findViewById(R.id.metronome_start_stop_button).performClick();
		assertEquals("Start", text(m, R.id.metronome_start_stop_button));
		assertFalse(m.mService.isEnabled());
		// Stopping undoes all three: the service is disabled, the wake lock released and the
		// notification gone.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(notifications(m).isEmpty());
	}

	@Test
	public void popupsChangeTheSettingsOfTheRunningMetronome() throws Exception
	{
		Device.setUp();
		ActivityController<Metronome> c = open();
		Metronome m = c.get();
		m.findViewById(R.id.metronome_start_stop_button).performClick();

		m.findViewById(R.id.metronome_header_bpm).performClick();
		// drags the thumb past the end of the bar
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// x is 20 px past the bar's width, so the seek bar clamps to its maximum, which shows
			// as 200 BPM.
			m.bpmSeekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, m.bpmSeekBar.getWidth() + 20, 5, 0));
		}
		assertEquals("200 BPM (Presto)", m.bpmTextView.getText().toString());
		assertEquals("200 BPM", text(m, R.id.metronome_header_bpm));
		m.findViewById(R.id.metronome_header_notes).performClick();
		// The eighth note sets two sub-beats a beat (getNotes gives 2), and three-four time sets
		// three beats a bar.
		m.headerNoteView.findViewById(R.id.eighthnote).performClick();
		assertEquals(R.drawable.metronome_note_2_black, image(m, R.id.metronome_header_notes));
		m.findViewById(R.id.metronome_header_beats).performClick();
		m.headerTimeView.findViewById(R.id.threefourtime).performClick();
		assertEquals(R.drawable.metronome_time_3_black, image(m, R.id.metronome_header_beats));
		boolean[] seen = { false }; // beat 3, sub-beat 2: the running metronome took both changes
		// The lambda stores each check in seen[0], an array so that the lambda can write it; seen
		// therefore holds the last check, whether or not the wait ended on it.
		Device.idleUntil(() -> seen[0] = text(m, R.id.current_beat).equals("3") && text(m, R.id.current_subbeat).equals("2"));
		assertTrue(seen[0]);
		assertTrue(m.mService.isEnabled());
		assertEquals(3, m.mService.getBeats());
		assertEquals(2, m.mService.getNotes());
		assertEquals("Running at 200 beats per minute",
				notifications(m).get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The screen is destroyed and rebuilt while the metronome runs. The rebuilt screen shows
		// it still running with the same tempo and pictures, and the last click stops it.
		c.pause().stop().destroy();
		Metronome again = open().get();
		assertEquals("Stop", text(again, R.id.metronome_start_stop_button));
		assertEquals("200 BPM", text(again, R.id.metronome_header_bpm));
		assertEquals(R.drawable.metronome_note_2_black, image(again, R.id.metronome_header_notes));
		assertEquals(R.drawable.metronome_time_3_black, image(again, R.id.metronome_header_beats));
		again.findViewById(R.id.metronome_start_stop_button).performClick();
	}

	@Test
	public void typedTempoIsTakenAndBadInputRefused() throws Exception
	{
		Device.setUp();
		Metronome m = open().get();
		Intent request = ask(m, R.id.type_bpm);
		assertEquals(NumberInputDialog.class.getName(), request.getComponent().getClassName());
		// receiveResult hands the dialog's result code to the screen, and that code is the tempo
		// itself, here 150.
		shadowOf(m).receiveResult(request, typed(request, "150"), null);
		assertEquals("150 BPM", text(m, R.id.metronome_header_bpm));
		assertEquals(150, m.mService.getBPM());

		// Input x brings up the range alert; Cancel then leaves the tempo at 150.
		shadowOf(m).receiveResult(request, typed(request, "x"), null);
		assertEquals("BPM Invalid or Out of Range", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(m).receiveResult(request, typed(request, null), null);
		assertEquals("150 BPM", text(m, R.id.metronome_header_bpm));

		// Back ends the dialog cancelled too: the tempo stays
		NumberInputDialog d = Robolectric.buildActivity(NumberInputDialog.class, request).setup().get();
		d.onBackPressed();
		shadowOf(m).receiveResult(request, shadowOf(d).getResultCode(), null);
		assertEquals("150 BPM", text(m, R.id.metronome_header_bpm));
		assertEquals(150, m.mService.getBPM());
	}

	@Test
	public void tappedTempoIsTheAverageOfTheTaps() throws Exception
	{
		Device.setUp();
		Metronome m = open().get();
		Intent request = ask(m, R.id.tap_bpm);
		BeatFinder b = Robolectric.buildActivity(BeatFinder.class, request).setup().get();
		// ? BPM shows until two taps give a gap.
		assertEquals("? BPM", text(b, R.id.currentBPMTap));
		tap(b, R.id.bpmTapButton, 0);
		tap(b, R.id.bpmTapButton, 1000);
		tap(b, R.id.bpmTapButton, 1400);
		// Gaps of 1000 and 1400 ms average 1200 ms, and 60000 / 1200 = 50 bpm.
		assertEquals("50 bpm", text(b, R.id.currentBPMTap));
		tap(b, R.id.resetButton0, 0);
		assertEquals("? BPM", text(b, R.id.currentBPMTap));
		tap(b, R.id.bpmTapButton, 0);
		tap(b, R.id.bpmTapButton, 1200);
		// Reset forgets the earlier taps: a single gap of 1200 ms gives 50 again.
		assertEquals("50 bpm", text(b, R.id.currentBPMTap));
		tap(b, R.id.okButton0, 0);
		assertTrue(b.isFinishing());
		// OK finishes with 50 as the result code, which the screen takes as its tempo.
		shadowOf(m).receiveResult(request, shadowOf(b).getResultCode(), null);
		assertEquals("50 BPM", text(m, R.id.metronome_header_bpm));
	}

	@Test
	public void tempoOutside40To200IsRefused() throws Exception
	{
		Device.setUp();
		// Any intent will do here, since only the result code is checked.
		Intent request = new Intent();
		// Below 40, above 200, empty and negative input all finish with -2. 40 and 200 themselves
		// are taken as their own codes, and Cancel finishes with -1.
		for (String bad : new String[] { "39", "201", "", "-50" }) {
			assertEquals(bad, -2, typed(request, bad));
		}
		assertEquals(40, typed(request, "40"));
		assertEquals(200, typed(request, "200"));
		assertEquals(-1, typed(request, null));

		BeatFinder b = Robolectric.buildActivity(BeatFinder.class).setup().get();
		// OK before any tap has no tempo and finishes with -2.
		tap(b, R.id.okButton0, 0);
		assertEquals(-2, shadowOf(b).getResultCode());
		// One gap per run: 1600 ms is 37.5 bpm, under the range; 1500 ms is exactly 40; 250 ms is
		// 240, over it. Only the in-range tempo comes back on OK.
		int[] gaps = { 1600, 1500, 250 }, results = { -2, 40, -2 };
		String[] shown = { "< 40 bpm", "40 bpm", "> 200 bpm" };
		for (int i = 0; i < gaps.length; i++) {
			b = Robolectric.buildActivity(BeatFinder.class).setup().get();
			tap(b, R.id.bpmTapButton, 0);
			tap(b, R.id.bpmTapButton, gaps[i]);
			assertEquals(shown[i], text(b, R.id.currentBPMTap));
			tap(b, R.id.okButton0, 0);
			assertEquals(results[i], shadowOf(b).getResultCode());
		}
	}
}
