/*
 * Checks the two-row Keyboard screen: each row sounds its own notes and scrolls on its own from
 * the header popup. Each row keeps its left key when the number of keys per screen changes, and
 * both positions return when the screen is rebuilt. Touches go through PianoTest's helpers, or are
 * multi-finger events sent to the whole window, so the screen itself must give each finger to the
 * row under it.
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenrebex.musical.activities.DrumsTest.fingers;
import static zenrebex.musical.activities.DrumsTest.pointer;
import static zenrebex.musical.activities.PianoTest.heard;
import static zenrebex.musical.activities.PianoTest.prefs;
import static zenrebex.musical.activities.PianoTest.touch;
import static zenrebex.musical.activities.PianoTest.x;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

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
import zenrebex.musical.pro.views.PianoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTest
{
	/**
	 * Builds and sets up the activity after preparing the device, then waits through
	 * PianoTest.loaded on the activity's sound manager before any key is touched.
	 */
	static ActivityController<Keyboard> open() throws Exception
	{
		Device.setUp();
		ActivityController<Keyboard> c = Robolectric.buildActivity(Keyboard.class).setup();
		PianoTest.loaded(() -> c.get().soundManager, 0);
		return c;
	}

	/**
	 * Index of the white key at the row's left edge: scroll offset over white key width,
	 * truncated, so a scroll of 2300 px with 100 px keys gives 23.
	 */
	static int key(PianoView p)
	{
		return (int) (p.getScrollX() / p.getWhiteKeyWidth());
	}

	@Test
	public void twoRowsPlayAndScrollEachOnItsOwnFromThePopup() throws Exception
	{
		ActivityController<Keyboard> c = open();
		Keyboard k = c.get();
		assertEquals(23, key(k.upperPiano));
		assertEquals(30, key(k.lowerPiano));
		touch(k.upperPiano, MotionEvent.ACTION_DOWN, 41);
		heard(k.upperKeyboardTones, 41, 1);
		touch(k.lowerPiano, MotionEvent.ACTION_DOWN, 53);
		heard(k.lowerKeyboardTones, 53, 1);
		touch(k.lowerPiano, MotionEvent.ACTION_UP, 53);
		heard(k.lowerKeyboardTones, 53, -1);
		Start.screenshot(k, "keyboard");

		// on a phone the row headers sit in the scroll button's popup
		assertNull(k.findViewById(R.id.upper_keyboard_header));
		k.findViewById(R.id.piano_header_scroll).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View headers = popup.getContentView();
		// An octave forward moves the lower row seven white keys, from 30 to 37, and a note back
		// moves the upper row one, from 23 to 22; each button changes only its own row.
		headers.findViewById(R.id.lower_keyboard_header_octave_forward).performClick();
		headers.findViewById(R.id.upper_keyboard_header_note_back).performClick();
		assertEquals(22, key(k.upperPiano));
		assertEquals(37, key(k.lowerPiano));

		// fewer keys a screen: wider keys, the same keys at the left
		prefs().edit().putInt("keyboard_per_screen", 6).commit();
		// With six keys a screen, each white key is exactly a sixth of the row's width, to the
		// pixel.
		assertEquals(k.upperPiano.getWidth() / 6, k.upperPiano.getWhiteKeyWidth(), 0);
		assertEquals(22, key(k.upperPiano));
		assertEquals(37, key(k.lowerPiano));

		// The activity is torn down and a fresh one built, so the scroll positions checked below
		// must have been kept outside the old instance.
		c.pause().stop().destroy();
		k = open().get();
		assertEquals(22, key(k.upperPiano));
		assertEquals(37, key(k.lowerPiano));
	}

	@Test
	public void aFingerLiftedOnOneRowLeavesTheNoteHeldOnTheOther() throws Exception
	{
		Keyboard k = open().get();
		int[] upper = new int[2], lower = new int[2];
		k.upperPiano.getLocationInWindow(upper);
		k.lowerPiano.getLocationInWindow(lower);
		// Window coordinates: the row's offset in the window plus the key's x within the row, 5 px
		// above the row's bottom edge. Pointer 0 keeps this spot in every later event, so it stays
		// on the upper row's note 41.
		float[] held = { upper[0] + x(k.upperPiano, 41), upper[1] + k.upperPiano.getHeight() - 5 };
		float[] both = { held[0], held[1], lower[0] + x(k.lowerPiano, 53), lower[1] + k.lowerPiano.getHeight() - 5 };
		View window = k.getWindow().getDecorView();
		window.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, held));
		heard(k.upperKeyboardTones, 41, 1);
		// The second finger, pointer index 1, lands on the lower row's note 53 while the first
		// stays down.
		window.dispatchTouchEvent(fingers(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), both));
		heard(k.lowerKeyboardTones, 53, 1);
		// Lifting only pointer 1 must release the lower note alone.
		window.dispatchTouchEvent(fingers(pointer(MotionEvent.ACTION_POINTER_UP, 1), both));
		heard(k.lowerKeyboardTones, 53, -1);
		assertEquals(1, k.upperKeyboardTones[41]);	// the held note sounds on
		window.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, held));
		heard(k.upperKeyboardTones, 41, -1);
	}
}
