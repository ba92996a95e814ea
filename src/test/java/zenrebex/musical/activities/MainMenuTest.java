/*
 * Checks the main menu screen. Each entry in its expandable list starts its screen, or a market
 * page for the last group, and the two pianos and the song game refuse to start without external
 * storage. An upgrade shows the changelog lines between the stored and current versions, and the
 * options menu shows About, sends feedback and opens the preferences. Entries are tapped by group
 * and child, and results are read from the next activity the shadow recorded or from the latest
 * alert dialog.
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import zenrebex.musical.Device;
import zenrebex.musical.R;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	static MainMenu open()
	{
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	/** Taps the entry at this group and child, as the list flattens them all expanded. */
	static void tap(MainMenu menu, int group, int child)
	{
		ExpandableListView list = menu.getExpandableListView();
		// The packed group and child position becomes the list's flat row index, so the tap hits
		// the right row whatever rows precede it; performItemClick works without a view.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
	}

	static Intent next(MainMenu menu)
	{
		// Each call takes the next started intent, so a screen started earlier is not seen again;
		// null means nothing started.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void eachEntryStartsItsScreen()
	{
		Device.setUp();
		MainMenu menu = open();
		ExpandableListView list = menu.getExpandableListView();
		String[] groups = { "Instruments", "Games", "Tools", "More" };
		for (int g = 0; g < groups.length; g++) {
			assertEquals(groups[g], ((TextView) list.getExpandableListAdapter()
					.getGroupView(g, true, null, list).findViewById(android.R.id.text1)).getText());
		}
		// Screens by group and child. The More group is checked on its own below, because its
		// entry opens a view intent, not a screen.
		Class<?>[][] screens = { { Piano.class, Keyboard.class, Drums.class }, { SongSelect.class },
				{ Metronome.class, PitchPipe.class } };
		for (int g = 0; g < screens.length; g++) {
			for (int c = 0; c < screens[g].length; c++) {
				tap(menu, g, c);
				assertEquals(screens[g][c].getName(), next(menu).getComponent().getClassName());
			}
		}
		tap(menu, 3, 0);
		Intent market = next(menu);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=zenrebex.musical.pro", market.getDataString());
	}

	@Test
	public void withoutStorageThePianosAndLearnPianoShowTheStorageError()
	{
		Device.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainMenu menu = open();
		// The Piano, Keyboard and Songs entries: with storage unmounted none of them starts, and
		// each shows the storage error instead.
		int[][] entries = { { 0, 0 }, { 0, 1 }, { 1, 0 } };
		for (int[] e : entries) {
			tap(menu, e[0], e[1]);
			assertNull(next(menu));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(menu.getString(R.string.error_storage_title), shadowOf(dialog).getTitle().toString());
			dialog.dismiss();
		}
	}

	@Test
	public void anUpgradeListsTheChangesOfTheStepsWalked()
	{
		Device.setUp();
		RuntimeEnvironment.getApplication().getSharedPreferences("activities.MainMenu", 0).edit().putInt("version", 6).commit();
		MainMenu menu = open();
		String[] changes = menu.getResources().getStringArray(R.array.changelog);
		assertEquals(7, changes.length);
		// steps 6, 7, 8 and 9 up to versionCode 10
		assertEquals(changes[3] + "\n" + changes[4] + "\n" + changes[5] + "\n" + changes[6] + "\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Step n's line is changes[n - 3], so steps 6 to 9 are changes[3] to changes[6], each
		// followed by a newline. Afterwards the stored version is 10.
		assertEquals(10, menu.getPreferences(0).getInt("version", 0));
	}

	@Test
	public void optionsMenuShowsAboutSendsFeedbackAndOpensPreferences()
	{
		Device.setUp();
		MainMenu menu = open();
		shadowOf(menu).clickMenuItem(0);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.main_menu_about), shadowOf(about).getMessage().toString());
		// The About dialog's positive button opens a web page; idling lets the click's work run
		// before the started intent is read.
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.musicapp.example/licenses", next(menu).getDataString());

		shadowOf(menu).clickMenuItem(1);
		Intent chooser = next(menu);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The feedback mail is wrapped in a chooser; the ACTION_SEND intent itself is the
		// chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(menu.getString(R.string.email_feedback_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		shadowOf(menu).clickMenuItem(2);
		assertEquals(Preferences.class.getName(), next(menu).getComponent().getClassName());
	}
}
