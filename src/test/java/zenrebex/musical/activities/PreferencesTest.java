/*
 * Opens the Preferences activity and reads the default shared preferences. The first test checks
 * the defaults it stores for the piano, keyboard and practice screens and that a check box writes
 * through. The second test taps the practice keys-per-screen preference, moves the dialog's seek
 * bar, and shows that OK stores the value while Cancel leaves the stored one alone.
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import zenrebex.musical.Device;
import zenrebex.musical.R;
import zenrebex.musical.pro.preferences.PianoKeyWidthDialogPreference;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@Test
	public void theScreenSetsWhatThePianosRead()
	{
		Device.setUp();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		// Each fallback passed to getBoolean is the opposite of the expected value, so the check
		// passes only if the key is actually stored.
		assertTrue(prefs.getBoolean("piano_vibrate", false));
		assertTrue(prefs.getBoolean("keyboard_vibrate", false));
		assertFalse(prefs.getBoolean("practice_vibrate", true));
		for (String k : new String[] { "piano", "keyboard", "practice" }) {
			assertFalse(prefs.getBoolean(k + "_label", true));
			// The fallback 0 likewise fails unless 10 is stored for each screen.
			assertEquals(10, prefs.getInt(k + "_per_screen", 0));
		}
		CheckBoxPreference labels = (CheckBoxPreference) screen.findPreference("keyboard_label");
		// Toggling the check box writes to the preferences at once, with no other step.
		labels.setChecked(!labels.isChecked());
		assertTrue(prefs.getBoolean("keyboard_label", false));
	}

	@Test
	public void keysPerScreenIsStoredOnOkAndKeptOnCancel()
	{
		Device.setUp();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		PianoKeyWidthDialogPreference keys = (PianoKeyWidthDialogPreference) screen.findPreference("practice_per_screen");

		Dialog dialog = pick(screen, keys, 14);
		// the preview follows the seek bar
		assertEquals(14, (int) ReflectionHelpers.getField(dialog.findViewById(R.id.pianoView), "whiteKeysPerScreen"));
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the OK click before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(14, prefs.getInt("practice_per_screen", 0));

		dialog = pick(screen, keys, 5);
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel leaves the earlier 14, and the piano's own key stays at 10.
		assertEquals(14, prefs.getInt("practice_per_screen", 0));
		assertEquals(10, prefs.getInt("piano_per_screen", 0));
	}

	/** Opens the dialog from a tap on the preference and moves the seek bar to that many keys. */
	static Dialog pick(Preferences screen, PianoKeyWidthDialogPreference keys, int count)
	{
		// The preference's row is found by identity in the root adapter, and a click at that
		// position opens its dialog as a tap would.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == keys) {
				screen.getListView().performItemClick(null, i, i);
			}
		}
		// The seek bar's progress is offset by 3 keys, so a count of 14 sets progress 11 and a
		// count of 5 sets progress 2.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(count - 3);
		return dialog;
	}
}
