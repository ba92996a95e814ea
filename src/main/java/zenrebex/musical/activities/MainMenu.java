/*
 * Shows the app's top-level menu as an expandable list built from an XML resource, with every
 * group expanded, and opens the chosen screen or the store listing when a child row is tapped. On
 * creation it compares the version code stored in this activity's private preferences with the
 * installed one, shows the changelog lines for any versions in between, and then records the
 * installed code. Three entries open only while external storage is mounted; otherwise an error
 * dialog appears. The options menu offers about, email feedback and preferences. onStart and
 * onStop bracket an analytics session.
 */
package zenrebex.musical.activities;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.flurry.android.FlurryAgent;

import zenrebex.musical.R;
import zenrebex.musical.pro.adapters.XMLMenuExpandableListAdapter;

public class MainMenu extends ExpandableListActivity {
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// If the package lookup throws, current_version stays 0. No changelog can then be shown,
		// and 0 is what gets stored.
		int current_version = 0;
		try {
			current_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		// getPreferences(MODE_PRIVATE) is this activity's own private store, separate from the
		// "Musical" preferences read below.
		int savedVersion = getPreferences(MODE_PRIVATE).getInt("version", 0);
		// A stored 0 means no version was ever recorded, so a first run counts as already current
		// and shows no changelog.
		if (savedVersion == 0) {
			savedVersion = current_version;
		}
		String[] changes = this.getResources().getStringArray(R.array.changelog);
		// Example: saved 5 and current 7 give a message of changes[2] and changes[3], one per
		// line.
		if (savedVersion < current_version) {
			String message = "";
			// Walks every version step from the saved code up to but not including the current
			// one, skipping steps below 3; step i's line is changes[i-3].
			for (int i = savedVersion; i < current_version; i++) {
				if (i >= 3) {
					message += changes[i-3] + "\n";
				}
			}
			// Not cancelable, so Back does not dismiss it; only the OK button closes it.
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, null)
				.setTitle("Recent Changes")
				.show();
		}

		// Written on every launch and only after the check, so the changelog appears once per
		// upgrade.
		getPreferences(MODE_PRIVATE).edit().putInt("version", current_version).commit();

		prefs = this.getSharedPreferences("Musical", MODE_PRIVATE);

		// Group rows use menucategoryitem with "name" in text1. Child rows use twolinemenuitem,
		// mapping name, description and icon, in that order, to the title, description and icon
		// views.
		setListAdapter(new XMLMenuExpandableListAdapter(this,
				getResources().getXml(R.xml.main_menu), R.layout.menucategoryitem,
				new String[] { "name" }, new int[] { android.R.id.text1 },
				R.layout.twolinemenuitem, new String[] { "name",
						"description", "icon" }, new int[] { R.id.title, R.id.description, R.id.icon }));
		// Expands every group so all entries are visible without tapping a category.
		for (int i = 0; i < this.getExpandableListAdapter().getGroupCount(); i++) {
			getExpandableListView().expandGroup(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void runActivityClass(Class<?> activityclass) {
		startActivity(new Intent(this, activityclass));
	}


	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child's id is matched against menu item resource ids. An id that is not listed does
		// nothing, and true is returned in every case to mark the click as handled.
		switch ((int) id) {
		case R.id.main_menu_piano: {
			if (checkExternalStorage(true))
				runActivityClass(Piano.class);
			break;
		}
		case R.id.main_menu_keyboard: {
			if (checkExternalStorage(true))
				runActivityClass(Keyboard.class);
			break;
		}
		case R.id.main_menu_drums: {
			runActivityClass(Drums.class);
			break;
		}
		case R.id.main_menu_practice_piano: {
			if (checkExternalStorage(true))
				runActivityClass(SongSelect.class);
			break;
		}
		case R.id.main_menu_metronome: {
			runActivityClass(Metronome.class);
			break;
		}
		case R.id.main_menu_pitch_pipe: {
			runActivityClass(PitchPipe.class);
			break;
		}
		case R.id.main_menu_paid: {
			// A market: URI view intent opens the store listing for the paid package.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zenrebex.musical.pro")));
			break;
		}
		}
		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts as available, so a read-only or missing card returns false. With
	 * showMessage set, an error dialog is shown as well; every caller here passes true.
	 */
	private boolean checkExternalStorage(boolean showMessage) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			if (showMessage) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.error_storage_title)
					.setMessage(R.string.error_storage_description)
					.setNeutralButton(R.string.button_ok, null)
					.show();
			}
			return false;
		}

	}


	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0, 1 and 2 are the keys onOptionsItemSelected switches on.
		menu.add(0, 0, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 1, R.string.menu_feedback).setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, 2, 2, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			new AlertDialog.Builder(this)
				.setTitle(R.string.menu_about)
				.setMessage(R.string.main_menu_about)
				.setNeutralButton(R.string.button_close, null)
				.setPositiveButton("Licenses", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://www.musicapp.example/licenses"));
						startActivity(i);
					}

				})
				.show();

			break;
		}
		case 1: {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_feedback_subject));
			String[] email = new String[] { getString(R.string.email_feedback_to) };
			sendIntent.putExtra(Intent.EXTRA_EMAIL, email);
			// The message/rfc822 type steers the chooser toward mail apps. The subject and
			// recipient come from string resources.
			sendIntent.setType("message/rfc822");

			startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_feedback)));
			break;
		}
		case 2: {
			startActivity(new Intent(this, Preferences.class));
			break;
		}
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opened in onStart and closed in onStop, so the session covers only the time the menu is
		// visible; one event is logged per start.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.onEvent("Main Menu");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
