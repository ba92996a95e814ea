/*
 * Dialog-style activity that reads a tempo typed by the user and returns it through the result
 * code itself, not an extra. Values from 40 to 200 are returned as they are, anything else gives
 * -2, and Cancel gives -1.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import zenrebex.musical.R;

public class NumberInputDialog extends Activity implements View.OnClickListener {
	EditText bpmTextView;
	int bpm = 0;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.numberinput);
		findViewById(R.id.okButton0).setOnClickListener(this);
		findViewById(R.id.cancelButton0).setOnClickListener(this);
		this.bpmTextView = (EditText) findViewById(R.id.currentBPMInput);
	}

	public void onClick(View view) {
		if (view == findViewById(R.id.cancelButton0)) {
			setResult(-1);
			finish();
		}
		if (view == findViewById(R.id.okButton0)) {
			try {
				// Empty, non-numeric or too-large text falls back to 0, which fails the range
				// check and yields -2.
				bpm = Integer.parseInt(bpmTextView.getText().toString());
			} catch (Exception e) {
				bpm = 0;
			}
			if (bpm < 40)
				setResult(-2);
			else if (bpm > 200)
				setResult(-2);
			else {
				setResult(bpm);
			}
			finish();
		}
	}
}
