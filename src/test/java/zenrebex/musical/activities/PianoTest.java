/*
 * Exercises the Piano activity under Robolectric with native graphics. Each test opens it through
 * open(), which waits until the sound manager has loaded the instrument saved in preferences, then
 * sends touches, button clicks, popup picks or menu clicks. Sounding notes are read from
 * a.keyboardTones, which the sound thread sets to 1 when a note plays and -1 when it is released;
 * heard() polls that array. The scroll position is read back as a white-key index through key(),
 * and prefs() shows what the activity stored, so reopening after destroy can prove what was kept.
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static zenrebex.musical.activities.DrumsTest.fingers;
import static zenrebex.musical.activities.DrumsTest.pointer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import zenrebex.musical.Device;
import zenrebex.musical.R;
import zenrebex.musical.Start;
import zenrebex.musical.pro.audio.soundmanagers.PianoSoundManager;
import zenrebex.musical.pro.views.PianoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoTest
{
	ActivityController<Piano> controller;
	Piano a;

	/**
	 * Calls Device.setUp before building the activity, then blocks until the manager has loaded
	 * the last saved instrument (0 when nothing is saved), so later touches never race the
	 * loading.
	 */
	Piano open() throws Exception
	{
		Device.setUp();
		controller = Robolectric.buildActivity(Piano.class).setup();
		a = controller.get();
		// A supplier is passed rather than the field's value, because soundManager can still be
		// null right after setup.
		loaded(() -> a.soundManager, prefs().getInt("piano_last_instrument", 0));
		return a;
	}

	/** Waits until the sound manager has been made and has loaded the instrument's sounds. */
	static void loaded(java.util.function.Supplier<PianoSoundManager> manager, int instrument) throws Exception
	{
		// A null manager, or one still reporting another instrument, keeps the wait going; the
		// supplier is read again on each check.
		Device.idleUntil(() -> manager.get() != null && manager.get().getInstrument() == instrument);
		// The empty block can only be entered once the lock is free, so on return the sounds are
		// loaded, not just the instrument number set.
		synchronized (manager.get()) { } // init holds the manager while it loads
		// Runs the main-looper tasks posted while loading.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Touches the piano: DOWN or UP at a note, or MOVE through the notes given (the last is current). */
	static void touch(PianoView p, int action, int... notes)
	{
		// Every point sits 5 px above the view's bottom edge, so only x decides which note is
		// touched.
		float y = p.getHeight() - 5;
		MotionEvent e = MotionEvent.obtain(0, 0, action, x(p, notes[0]), y, 0);
		// Each later note is added as a batch with event time i, so MOVE with 43, 45 leaves 43 in
		// the history and makes 45 the current position.
		for (int i = 1; i < notes.length; i++) {
			e.addBatch(i, x(p, notes[i]), y, 1, 1, 0);
		}
		p.dispatchTouchEvent(e);
	}

	static float x(PianoView p, int note)
	{
		// Note rectangles are in keyboard coordinates; subtracting the scroll gives the key's
		// on-screen center.
		return p.getNoteRect(note).centerX() - p.getScrollX();
	}

	/** Waits for the sound thread to keep this stream id for the note (1 played, -1 released). */
	static void heard(int[] tones, int note, int stream) throws Exception
	{
		Device.idleUntil(() -> tones[note] == stream);
		// Repeats the check so that a wait ending without a match fails with the expected and the
		// actual value.
		assertEquals(stream, tones[note]);
	}

	static Bitmap draw(View v)
	{
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static SharedPreferences prefs()
	{
		// This is the store the activity writes piano_last_instrument and piano_last_scroll_key
		// to.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	int key()
	{
		// Truncating division, so a scroll of 23.5 key widths reads as key 23.
		return (int) (a.piano.getScrollX() / a.piano.getWhiteKeyWidth());
	}

	@Test
	public void touchingKeysPlaysThemAndLiftingFadesThem() throws Exception
	{
		open();
		assertEquals(23 * a.piano.getWhiteKeyWidth(), a.piano.getScrollX(), 0); // E2 at the left
		touch(a.piano, MotionEvent.ACTION_DOWN, 41);
		// 1 means the sound thread started note 41.
		heard(a.keyboardTones, 41, 1);
		// The shadow records the last vibration length, here 35 ms per touch.
		assertEquals(35, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
		// sliding from F2 through G2 to A2 plays each and releases the ones left behind
		touch(a.piano, MotionEvent.ACTION_MOVE, 43, 45);
		// 43 appears only in the move's history, so it has already been released by the time 45,
		// the current point, sounds.
		heard(a.keyboardTones, 43, -1);
		heard(a.keyboardTones, 45, 1);
		heard(a.keyboardTones, 41, -1);
		touch(a.piano, MotionEvent.ACTION_UP, 45);
		heard(a.keyboardTones, 45, -1);
	}

	/** A second finger lifting just past its key's edge releases that key; a cancel releases the rest. */
	@Test
	public void liftedAndCancelledFingersReleaseTheirKeys() throws Exception
	{
		open();
		// edge lies 2 px past the right side of note 45's rectangle, just outside the key the
		// second finger pressed.
		float y = a.piano.getHeight() - 5, edge = a.piano.getNoteRect(45).right - a.piano.getScrollX() + 2;
		touch(a.piano, MotionEvent.ACTION_DOWN, 41);
		a.piano.dispatchTouchEvent(fingers(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), x(a.piano, 41), y, x(a.piano, 45), y));
		heard(a.keyboardTones, 45, 1);
		// The lift is reported at edge, off the key, yet 45 must still be released.
		a.piano.dispatchTouchEvent(fingers(pointer(MotionEvent.ACTION_POINTER_UP, 1), x(a.piano, 41), y, edge, y));
		heard(a.keyboardTones, 45, -1);
		// The cancel carries only note 41, and it must release the first finger's key.
		touch(a.piano, MotionEvent.ACTION_CANCEL, 41);
		heard(a.keyboardTones, 41, -1);
	}

	@Test
	public void noteAndOctaveButtonsMoveAndLeavingKeepsThePlace() throws Exception
	{
		open();
		// Starting at key 23, one note step right gives 24.
		a.noteRight.performClick();
		assertEquals(24, key());
		// An octave step moves seven white keys: 24 becomes 31. Then octave left (24) and two note
		// steps left give 22.
		a.octaveRight.performClick();
		assertEquals(31, key());
		a.octaveLeft.performClick();
		a.noteLeft.performClick();
		a.noteLeft.performClick();
		assertEquals(22, key());
		// Tearing the activity down stores the white-key index, 22.
		controller.pause().stop().destroy();
		assertEquals(22, prefs().getInt("piano_last_scroll_key", 0));
		open();
		assertEquals(22, key());
	}

	@Test
	public void buttonsStopAtA0AndC8() throws Exception
	{
		open();
		// Three octave steps left would go past A0, so the scroll stops with A0's left edge at the
		// view's left edge.
		for (int i = 0; i < 3; i++) a.octaveLeft.performClick();
		assertEquals(a.piano.getNoteRect(21).left, a.piano.getScrollX()); // A0 at the left edge
		// Ten octave steps right are more than enough, so the scroll must stop where C8's right
		// edge meets the view's right edge.
		for (int i = 0; i < 10; i++) a.octaveRight.performClick();
		assertEquals(a.piano.getNoteRect(108).right, a.piano.getScrollX() + a.piano.getWidth()); // C8 at the right
	}

	@Test
	public void miniKeyboardScrollsThereAndLoadsThoseNotes() throws Exception
	{
		open();
		assertEquals(-1, a.soundManager.playSound(105)); // A7 is not loaded yet
		View mini = a.miniKeyboard;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down then an up 2 px from the mini keyboard's right end jump the main keyboard to
			// its far right.
			mini.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mini.getWidth() - 2, 5, 0));
		}
		assertEquals(a.piano.getNoteRect(108).right, a.piano.getScrollX() + a.piano.getWidth());
		// Those notes load after the scroll, so playSound stays -1 until they are ready.
		Device.idleUntil(() -> a.soundManager.playSound(105) != -1);
		touch(a.piano, MotionEvent.ACTION_DOWN, 105);
		heard(a.keyboardTones, 105, 1);
	}

	@Test
	public void pickingAnInstrumentLoadsItAndIsRemembered() throws Exception
	{
		open();
		Button button = (Button) a.findViewById(R.id.piano_header_instrument);
		assertEquals("Piano", button.getText().toString());
		button.performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.general_midi_instrument_select_list_view);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Steel Drums", list.getAdapter().getItem(7));
		// Position 3 is Violin, which the checks below expect to load as instrument 41.
		list.performItemClick(null, 3, 3);
		assertEquals("Violin", button.getText().toString());
		loaded(() -> a.soundManager, 41);
		// The same pick is stored, and the reopened activity shows it on the header button.
		assertEquals(41, prefs().getInt("piano_last_instrument", 0));
		controller.pause().stop().destroy();
		open();
		assertEquals("Violin", ((Button) a.findViewById(R.id.piano_header_instrument)).getText().toString());
	}

	@Test
	public void labelsPreferenceWritesTheNoteNames() throws Exception
	{
		open();
		// Draws the whole window before labels are turned on, for comparison.
		Bitmap plain = draw(a.getWindow().getDecorView());
		// commit writes synchronously, so the change is in place before the looper runs.
		prefs().edit().putBoolean("piano_label", true).commit();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Passes when the drawing differs in at least one pixel after labels are turned on.
		assertFalse(plain.sameAs(draw(a.getWindow().getDecorView())));
		Start.screenshot(a, "piano");
	}

	@Test
	public void menuHidesTheToolbarAndOpensPreferences() throws Exception
	{
		open();
		// Item 0 toggles the header between GONE and VISIBLE; item 1 starts the Preferences
		// activity.
		shadowOf(a).clickMenuItem(0);
		assertEquals(View.GONE, a.pianoHeader.getVisibility());
		shadowOf(a).clickMenuItem(0);
		assertEquals(View.VISIBLE, a.pianoHeader.getVisibility());
		shadowOf(a).clickMenuItem(1);
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
