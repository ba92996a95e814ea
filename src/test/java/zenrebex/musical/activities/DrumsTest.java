package zenrebex.musical.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import zenrebex.musical.Device;
import zenrebex.musical.R;

/** The drum kit on a 470x320 landscape screen: pads of 117x160 px, four to a row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DrumsTest
{
	Drums drums;

	@Before
	public void open()
	{
		Device.setUp();
		drums = Robolectric.buildActivity(Drums.class).setup().get();
	}

	@Test
	public void touchingAPadPlaysItsSoundAndShowsItPressed() throws Exception
	{
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(drums, "drumAudio"), "soundPool");
		touch(MotionEvent.ACTION_DOWN, 6);
		Device.idleUntil(() -> shadowOf(pool).wasResourcePlayed(R.raw.kick));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.kick));
		assertTrue(pad(6).isEnabled());
		assertFalse(pad(5).isEnabled());
	}

	@Test
	public void severalFingersPressSeveralPadsUntilTheLastLifts()
	{
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 3);
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 0, 3, 5);
		assertTrue(pad(0).isEnabled() && pad(3).isEnabled() && pad(5).isEnabled());
		touch(pointer(MotionEvent.ACTION_POINTER_UP, 2), 0, 3, 5);
		assertFalse(pad(5).isEnabled());
		assertTrue(pad(0).isEnabled() && pad(3).isEnabled());
		// The up event of the last finger releases every pad still held, the second finger's too.
		touch(MotionEvent.ACTION_UP, 0);
		assertFalse(pad(0).isEnabled() || pad(3).isEnabled());
	}

	@Test
	public void aPadStaysPressedUntilItsLastFingerLiftsOrSlidesOff()
	{
		touch(MotionEvent.ACTION_DOWN, 1);
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 1, 1);
		touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), 1, 1);
		assertTrue(pad(1).isEnabled());
		// The remaining finger slides onto the next pad: its pad is released and the next is not pressed.
		touch(MotionEvent.ACTION_MOVE, 2);
		assertFalse(pad(1).isEnabled() || pad(2).isEnabled());
	}

	@Test
	public void mainMenuReturns()
	{
		RoboMenu menu = new RoboMenu(drums);
		drums.onCreateOptionsMenu(menu);
		drums.onOptionsItemSelected(menu.getItem(0));
		assertTrue(drums.isFinishing());
	}

	android.widget.TextView pad(int i)
	{
		return (android.widget.TextView) drums.findViewById(R.id.mt_drum_0 + i);
	}

	static int pointer(int action, int index)
	{
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	/** Sends a touch with one finger on each given pad, the finger ids being their order. */
	void touch(int action, int... pads)
	{
		float[] xy = new float[2 * pads.length];
		for (int i = 0; i < pads.length; i++) {
			xy[2 * i] = pads[i] % 4 * 117 + 58;
			xy[2 * i + 1] = pads[i] / 4 * 160 + 80;
		}
		drums.dispatchTouchEvent(fingers(action, xy));
	}

	/** A touch as the device reports it: finger i, of id i, at (xy[2i], xy[2i+1]). */
	static MotionEvent fingers(int action, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
