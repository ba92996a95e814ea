/*
 * Checks that a PianoView and a PianoScrollView tied to it can be built in code, laid out and
 * drawn, and that the piano then sits unscrolled with note 0 first.
 */
package zenrebex.musical.pro.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoViewTest
{
	/**
	 * Measures the view at exactly the given size, lays it out at the origin and draws it into a
	 * throwaway bitmap of that size, as a screen would.
	 */
	static void show(View view, int width, int height)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
	}

	/** A piano and its mini keyboard made in code draw; at the left edge the first key is C-1 (0). */
	@Test
	public void madeInCodeTheyDrawFromTheFirstKey()
	{
		PianoView piano = new PianoView(RuntimeEnvironment.getApplication());
		PianoScrollView mini = new PianoScrollView(RuntimeEnvironment.getApplication());
		mini.setScrollableView(piano);
		show(piano, 400, 200);
		show(mini, 400, 40);
		assertEquals(0, piano.getScrollX());
		assertEquals(0, piano.getFirstVisibleNote());
	}
}
