/*
 * Plays eight drum pads laid out as a 4 by 2 grid that fills the screen. Touch handling maps each
 * pointer to the pad under it and keeps a pointer-to-pad map and a pad-to-pointers map in step. A
 * pad lights on the first press and unlights only when the last pointer holding it lifts or slides
 * away. Each press posts the pad's sound to a background HandlerThread. onStart builds the sound
 * manager and that thread, and onStop releases and quits them, so playback relies on touches
 * arriving between the two.
 */
package zenrebex.musical.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import zenrebex.musical.R;
import zenrebex.musical.pro.audio.soundmanagers.DrumSoundPoolSoundManager;

	public class Drums extends Activity 
	{
		private DrumSoundPoolSoundManager drumAudio;
		
		private int drumWidth;
		private int drumHeight;
		
		/**
		 * Indexed by the pad number from getNoteAtPosition; a pad's enabled state is what shows it
		 * as pressed.
		 */
		private TextView[] drum_image = new TextView[8];
		private boolean[] drum_status = new boolean[8];
		
		public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        setContentView(R.layout.drums);
	        
	        // Hardware volume keys adjust the music stream while this screen is shown.
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        
	        drum_image[0] = (TextView)findViewById(R.id.mt_drum_0);
	        drum_image[1] = (TextView)findViewById(R.id.mt_drum_1);
	        drum_image[2] = (TextView)findViewById(R.id.mt_drum_2);
	        drum_image[3] = (TextView)findViewById(R.id.mt_drum_3);
	        drum_image[4] = (TextView)findViewById(R.id.mt_drum_4);
	        drum_image[5] = (TextView)findViewById(R.id.mt_drum_5);
	        drum_image[6] = (TextView)findViewById(R.id.mt_drum_6);
	        drum_image[7] = (TextView)findViewById(R.id.mt_drum_7);
	        for(int i = 0; i < 8; i++) {
	        	// Pads start disabled, which is the unpressed look.
	        	drum_image[i].setEnabled(false);
	        	drum_status[i] = false;
	        	drum_image[i].getBackground().setDither(true);
	        }
	       
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        // On an 800 by 480 display each pad is 200 wide and 240 high, whichever way the device
	        // is held.
	        drumWidth = Math.max(dm.widthPixels, dm.heightPixels) / 4;		// Works in either orientation
	        drumHeight = Math.min(dm.widthPixels, dm.heightPixels) / 2;		// Works in either orientation
	        
	    }

		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			menu.add("Main Menu").setIcon(R.drawable.mainmenu);
			return true;
		}
		
		public boolean onOptionsItemSelected(MenuItem item) {
			
			if(item.getTitle() == "Main Menu") {
				finish();
			}
			

			return true;
		}
		
		HandlerThread thread;
		Handler threadedHandler;

		public void onStart() {
			super.onStart();
			
			drumAudio = new DrumSoundPoolSoundManager(this);
			drumAudio.init();
			
			
			thread = new HandlerThread ( "musical_sound" );
			thread.start ();
			// Spins until the new thread reports itself alive before its looper is requested.
			while ( !thread.isAlive () ) {}

			// Runnables posted here run one at a time, in post order, on the sound thread rather
			// than the UI thread.
			threadedHandler = new Handler ( thread.getLooper () );
			
			
			
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");	// Flurry tracker
			FlurryAgent.onEvent("Drums");								// Flurry tracker
		}
		

		public void onStop() {
			if(drumAudio != null)
				drumAudio.release();
			
			// Ends the sound thread's looper; onStart creates a fresh thread on the next start.
			thread.quit();
			
			super.onStop();
			
			FlurryAgent.onEndSession(this);							// Flurry tracker
			
		}
		
		/**
		 * Lights the pad at once on the UI thread, while the sound itself is queued on the
		 * background handler.
		 */
		private void pressNote( final int drum ) {
			drum_image[drum].setEnabled(true);
			
			// Play the sound on the background sound thread
			threadedHandler.post ( new Runnable () {
				public void run () {
					drumAudio.playSound(drum);
				}
			});
			
		}
		
		private void releaseNote( int drum ) {
			drum_image[drum].setEnabled(false);
		}
		
		/**
		 * Kept in step with the map below: pointer p maps to pad n when p is in n's set. A pad is
		 * released once its set becomes empty.
		 */
		Map<Integer, Integer> pointerIdToNote = new TreeMap<Integer, Integer>();
		Map<Integer, Set<Integer>> noteToPointerIds = new TreeMap<Integer, Set<Integer>>();
		
		
		// Touch events
		public boolean onTouchEvent(MotionEvent e) {
			
			// If the last pointer is lifted
			if(e.getAction() == MotionEvent.ACTION_UP) {
				// The final lift releases every pad that any tracked pointer held; a pad held by
				// two pointers is simply released twice.
				for(Integer note : pointerIdToNote.values()) {
					releaseNote(note);
				}
				pointerIdToNote.clear();
				noteToPointerIds.clear();
				
				return true;
			}
			
			// If the first pointer touches the screen
			if(e.getAction() == MotionEvent.ACTION_DOWN) {
				// The first pointer of a gesture is at index 0.
				int pointerIndex = 0;
				Integer pointerId = e.getPointerId(pointerIndex);
				Integer note = getNoteAtPosition(e.getX(pointerIndex), e.getY(pointerIndex));
				
				pointerIdToNote.put(pointerId, note);
				if(noteToPointerIds.get(note) == null) {
					noteToPointerIds.put(note, new TreeSet<Integer>());
				}
				noteToPointerIds.get(note).add(pointerId);
				
				pressNote(note);
			}
			else if( (e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
				// The index of the pointer that changed is packed into the action bits and shifted
				// out here.
				int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				Integer pointerId = e.getPointerId(pointerIndex);
				Integer note = getNoteAtPosition(e.getX(pointerIndex), e.getY(pointerIndex));
				
				pointerIdToNote.put(pointerId, note);
				if(noteToPointerIds.get(note) == null) {
					noteToPointerIds.put(note, new TreeSet<Integer>());
				}
				noteToPointerIds.get(note).add(pointerId);
				
				pressNote(note);
			}
			else if( (e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
				int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				Integer pointerId = e.getPointerId(pointerIndex);
				// The pad is the one the pointer was tracked on; one that slid off its pad is looked
				// up at the lift position.
				Integer note = pointerIdToNote.containsKey(pointerId) ? pointerIdToNote.get(pointerId) : getNoteAtPosition(e.getX(pointerIndex), e.getY(pointerIndex));
				
				pointerIdToNote.remove(pointerId);
				// An empty set is made if none exists, so the remove and the size check below
				// never see null.
				if(noteToPointerIds.get(note) == null) {
					noteToPointerIds.put(note, new TreeSet<Integer>());
				}
				noteToPointerIds.get(note).remove(pointerId);
				if(noteToPointerIds.get(note).size() == 0) {
					releaseNote(note);
				}
			}
			else if(e.getAction() == MotionEvent.ACTION_MOVE) {
				for(int pointerIndex = 0; pointerIndex < e.getPointerCount(); pointerIndex = pointerIndex + 1) {
					Integer pointerId = e.getPointerId(pointerIndex);
					
					// Only pointers still tracked are checked; once a pointer has slid off its pad
					// it is dropped from both maps, and entering another pad does not press it.
					if(pointerIdToNote.containsKey(pointerId)) {
						// Look at historical events to make sure no transitions were missed, this likely quite error-prone
						for(int pos = 0; pos < e.getHistorySize(); pos++) {
							Integer currentNote = getNoteAtPosition(e.getHistoricalX(pointerIndex, pos), e.getHistoricalY(pointerIndex, pos) );
							
							Integer previousNote = pointerIdToNote.get(pointerId);
							if(currentNote != previousNote && previousNote != null) {
								pointerIdToNote.remove(pointerId);
								if(noteToPointerIds.get(previousNote) == null) {
									noteToPointerIds.put(previousNote, new TreeSet<Integer>());
								}
								noteToPointerIds.get(previousNote).remove(pointerId);
								if(noteToPointerIds.get(previousNote).size() == 0) {
									releaseNote(previousNote);
								}
							}
							
						}
						
						// The current position gets the same check as each historical sample.
						Integer currentNote = getNoteAtPosition(e.getX(pointerIndex), e.getY(pointerIndex) );
						Integer previousNote = pointerIdToNote.get(pointerId);
						if(currentNote != previousNote && previousNote != null) {
							pointerIdToNote.remove(pointerId);
							if(noteToPointerIds.get(previousNote) == null) {
								noteToPointerIds.put(previousNote, new TreeSet<Integer>());
							}
							noteToPointerIds.get(previousNote).remove(pointerId);
							if(noteToPointerIds.get(previousNote).size() == 0) {
								releaseNote(previousNote);
							}
						}
					}
				}
			}
			
			
			// Return true eats the event and forgets about it
			return true;
		}
		
		// Maps a screen position to one of the 4x2 drum pads
		private int getNoteAtPosition(float  x,float y) {
			// Integer division picks the column and row; with 200 by 240 pads, a touch at (650,
			// 300) gives column 3, row 1, pad 7. Clamping keeps touches past the edges on the
			// nearest pad.
			int xPosition = (int) (x / drumWidth);
			if(xPosition > 3) {
				xPosition = 3;
			}
			if(xPosition < 0) {
				xPosition = 0;
			}
			
			int yPosition = (int) (y / drumHeight);
			if(yPosition > 1) {
				yPosition = 1;
			}
			if(yPosition < 0) {
				yPosition = 0;
			}
			
			// Pads are numbered row by row: 0 to 3 on the top row, 4 to 7 below.
			return yPosition * 4 + xPosition;
		}
	}
