/*
 * Opens MainMenu through Robolectric after Device.setUp, prints the activity title and the text of
 * every shown, non-empty TextView in the window, and saves a PNG of the drawn window. print walks
 * the view tree depth-first. screenshot idles the main looper first, so pending posted work runs
 * before the window is drawn.
 */
package zenrebex.musical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import zenrebex.musical.activities.MainMenu;

/**
 * The start: opens the launcher activity on the Robolectric device, prints what the screen lists
 * and writes its picture to target/screenshots/main_menu.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start
{
	@Test
	public void start() throws Exception
	{
		Device.setUp();
		Activity activity = Robolectric.buildActivity(MainMenu.class).setup().get();
		System.out.println(activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		screenshot(activity, "main_menu");
	}

	static void print(View view, String indent)
	{
		// isShown also rejects views under a hidden ancestor.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Rows inside an AdapterView get a fixed two-space indent; the indent does not
				// grow with depth.
				print(group.getChildAt(i), view instanceof android.widget.AdapterView ? "  " : indent);
			}
		}
	}

	/** Draws the activity's window into target/screenshots/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The bitmap takes the laid-out size of the decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		// Creates target/screenshots when it is missing; a file of the same name is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
