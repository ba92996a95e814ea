/*
 * Shows the preference screen defined in the preferences XML resource, which PreferenceActivity
 * stores in the default shared preferences.
 */
package zenrebex.musical.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import zenrebex.musical.R;

public class Preferences extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Musical Preferences");
		
		addPreferencesFromResource(R.xml.preferences);
	}
}
