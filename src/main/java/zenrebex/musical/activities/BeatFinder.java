/*
 * Estimates a tempo from button taps and returns it to the caller as the activity result. Each tap
 * after the first adds the gap since the previous tap to a running mean interval, and the shown
 * tempo is 60000 divided by that mean, with readings outside 40 to 200 shown as bounds. Reset
 * clears the running state, OK returns the rounded tempo or -2, and Cancel returns -1. Display
 * changes are posted to a Handler created on the UI thread.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import zenrebex.musical.R;

	public class BeatFinder extends Activity implements OnClickListener {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// No title bar
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.beatfinder);
			
			this.findViewById(R.id.bpmTapButton).setOnClickListener(this);
			this.findViewById(R.id.resetButton0).setOnClickListener(this);
			this.findViewById(R.id.okButton0).setOnClickListener(this);
			this.findViewById(R.id.cancelButton0).setOnClickListener(this);
			
			currentBPMText = (TextView)this.findViewById(R.id.currentBPMTap);
			currentBPMText.setText("? BPM");
			
			// Created here on the UI thread, so the runnables posted from onClick run on that
			// thread's looper.
			mHandler = new Handler();
		}
		
		
		/**
		 * Taps count only while this is 0, its default; the shown code never assigns it.
		 */
		int currentTab;

		int intervalCount = 0;
		
		double averageTime = 0;
		double lastInterval = 0;
		
		private volatile long lastTime = 0;
		private volatile boolean colored = false;
		private volatile TextView currentBPMText;
		
		Handler mHandler;
		
		public void onClick(View v) {
			if (v == this.findViewById(R.id.bpmTapButton)) {
				if(currentTab == 0) {
					// The first tap after start or reset only records a timestamp, since there is
					// no interval yet.
					if(lastTime > 0) {
						// The old total is rebuilt as mean times count so the new gap can be
						// averaged in; gaps of 500 then 520 ms give means of 500, then (520 + 500)
						// / 2 = 510.
						double previousIntervalSum = averageTime * intervalCount;
						intervalCount ++;
						
						lastInterval = System.currentTimeMillis() - lastTime;
						averageTime = ( ( System.currentTimeMillis() - lastTime ) + previousIntervalSum)/intervalCount;
						
						// Flash the BPM display on each counted tap
						mHandler.post ( new Runnable () {
							public void run () {
								
								if ( colored ) {
									colored = false;
									currentBPMText.setBackgroundColor(Color.BLACK);
								}
								else {
									colored = true;
									currentBPMText.setBackgroundColor(Color.TRANSPARENT);
								}
							}
						});
					}
					
					lastTime = System.currentTimeMillis();
					
					mHandler.post ( new Runnable () {
						public void run () {
							if(intervalCount > 0) {
								// Tempo is 60000 ms per minute over the mean gap: 510 ms gives
								// round(117.6) = 118.
								int bpmValue = (int)Math.round((1000.0/averageTime) * 60.0);
								if(bpmValue < 40) {
									currentBPMText.setText("< 40 bpm" );
								}
								else if(bpmValue > 200) {
									currentBPMText.setText("> 200 bpm" );
								}
								else {
									currentBPMText.setText(bpmValue + " bpm" );
								}
							}
							else {
								currentBPMText.setText("? bpm" );
							}
						}
					});
				}
			}
			else if(v == this.findViewById(R.id.resetButton0)) {
				intervalCount = 0;
				averageTime = 0;
				lastInterval = 0;
				lastTime = 0;
				mHandler.post ( new Runnable () {
					public void run () {
						currentBPMText.setText("? BPM" );
					}
				});
			}
			else if(v == this.findViewById(R.id.cancelButton0)) {
				setResult(-1);
				finish();
			}
			else if(v == this.findViewById(R.id.okButton0)) {
				// Out-of-range or missing tempo is reported as -2
				if(intervalCount > 0) {
					// Same formula as the display, so OK returns the value shown unless it was out
					// of range.
					int bpmValue = (int)Math.round((1000.0/averageTime) * 60.0);
					if(bpmValue < 40) {
						setResult(-2);
					}
					else if(bpmValue > 200) {
						setResult(-2);
					}
					else {
						setResult(bpmValue);
					}
				}
				else {
					setResult(-2);
				}
				finish();
			}
		 }

			@Override
			  public void onStart() {
				super.onStart();
			    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			    FlurryAgent.onEvent("Metronome Beat Finder");
			  }

			  @Override
			  public void onStop() {
				super.onStop();
			    FlurryAgent.onEndSession(this);
			  }

			 
	 }
