package zenrebex.musical.pro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import zenrebex.musical.R;

/**
 * 
 * View which draws a piano on the screen. Notes are 0-indexed MIDI note numbers, starting from Octave 0, Note 0.
 *
 */
public class PianoView extends View{

	static final int OCTAVE_LENGTH = 12;
	static final int TOTAL_OCTAVES = 11;
	/** Maps from a white key number [0 - 6] to a location in the octave [0 - 11]. */
	static final int[] WHITE_KEY_NUMBER_TO_NOTE = {0, 2, 4, 5, 7, 9, 11};
	/** Maps from a location in the octave to a white key number [0 - 6], or -1 for black keys. */
	static final int[] WHITE_KEY_NOTE_TO_NUMBER = {0, -1, 1, -1, 2, 3, -1, 4, -1, 5, -1, 6, -1};
	/** Names for each octave/note starting at location 0 (C) */
	static final String[] LOCATION_NAME = {"C", "", "D", "", "E", "F", "", "G", "", "A", "", "B"};
	/** Whether the location in the octave has a white key. */
	static final boolean[] LOCATION_IS_WHITE_KEY = new boolean[]{ true, false, true, false, true, true, false, true, false, true, false, true };
	/** For determining key width when we're drawing black keys. This has units white key-widths. */
	static final float[] BLACK_KEY_RELATIVE_WIDTH = {.625f, 7/12f, 7/12f, 7/12f, 5/8f, 13/24f, 7/12f, 7/12f, 7/12f, 7/12f, 7/12f, 13/24f};
	/** For determining key location when we're drawing black keys. This has units white key-widths. */
	static final float[] BLACK_KEY_RELATIVE_WIDTH_CUMULATIVE = {.625f, 29/24f, 43/24f, 57/24f, 3f, 85/24f, 99/24f, 113/24f, 127/24f, 141/24f, 155/24f, 7f};
	/** How many white keys there are per octave. */
	static final int WHITE_KEYS_PER_OCTAVE = WHITE_KEY_NUMBER_TO_NOTE.length;

	Drawable whiteKeyUp, whiteKeyDown, blackKeyDown, blackKeyUp;
	Bitmap blackKeyDownB, blackKeyUpB, whiteKeyDownB, whiteKeyDownAlsoShadowB, whiteKeyDownOnlyShadowB, whiteKeyUpB, whiteKeyUpAlsoShadowB;
	private int leftmostNoteToDraw = 0, rightmostNoteToDraw = 127;
	// The following store information on whether each note is being shown in a particular fashion
	private boolean[] keyDownByTouch = new boolean[128];	// true if the user is touching the piano here
	private boolean[] keyDownByExternal = new boolean[128];// true if an external source (ie Midi keyboard) tells us to
	private boolean[] keyHighlighted = new boolean[128];// whether this location is highlighted
	private float blackKeyRelativeHeight = 14f/24f;
	private int whiteKeyWidth = 100;
	private int whiteKeysPerScreen = 8;
	private OnPianoPressListener pressListener;
	private OnInvalidateListener invalidateListener;
	private boolean showLabels;
	/** Default paint for keys, and paint for the key labels. */
	Paint normalPaint = new Paint(), textPaint = new Paint();
	/** Paint for highlighted black keys. */
	Paint blackHighlightedPaint = new Paint();
	/** Paint for highlighted white keys. */
	Paint whiteHighlightedPaint = new Paint();
	boolean allowSlides = true;
	Rect blackKeyRect = new Rect();
	/** Map from pointer id to note value. */
	Map<Integer, Integer> pointerIdToNote = new TreeMap<Integer, Integer>();
	/** Map from note to pointer ids which are touching it. */
	Map<Integer, Set<Integer>> noteToPointerIds = new TreeMap<Integer, Set<Integer>>();

	/**
	 * Called when user touches or slides across a piano key, or the size of the piano changes.
	 */
	public interface OnPianoPressListener {
		/**
		 * User taps a particular key, or slides to it.
		 * 
		 * @param v
		 * @param note
		 */
		public void onPianoKeyDown(View v, int note);
		/**
		 * User releases a particular key, or slides off it.
		 * 
		 * @param v
		 * @param note
		 */
		public void onPianoKeyUp(View v, int note);
		/** All piano keys are no longer being touched. */
		public void onAllPianoKeysUp(View v);
		/**
		 * Piano size changed, so whiteKeyWidth may have changed.
		 * 
		 * @param v
		 */
		public void onPianoResize(View v);
	}
	/**
	 * Listener used to draw extra stuff on top of the piano.
	 *
	 */
	public interface OnInvalidateListener{
		/**
		 * @see #invalidate()
		 * @param v
		 */
		public void invalidate(View v);
		/**
		 * @see #invalidate(Rect)
		 * @param v
		 * @param r	Rect passed to {@link View#invalidate(Rect)}
		 */
		public void invalidate(View v, Rect r);
	}
	public PianoView(Context context) {
		this(context, null);
	}
	/**
	 * The non-java way to create a piano.
	 */
	public PianoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Highlighted black keys keep only their red channel and gain 0x44 red, so pure black
		// shows as 0x440000.
		blackHighlightedPaint.setColorFilter(new LightingColorFilter(Color.RED, 0xff440000));
		// Multiplying by 0xffff8888 keeps red and scales green and blue to about 53%, so white
		// shows as 0xff8888.
		whiteHighlightedPaint.setColorFilter(new PorterDuffColorFilter(0xffff8888, PorterDuff.Mode.MULTIPLY));
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
		

		// A missing attribute leaves the matching drawable at its default.
		whiteKeyUp = getResources().getDrawable(R.drawable.unpressed_white);
		whiteKeyDown = getResources().getDrawable(R.drawable.pressed_white);
		blackKeyDown = getResources().getDrawable(R.drawable.pressed_black);
		blackKeyUp = getResources().getDrawable(R.drawable.unpressed_black);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PianoView);
		Drawable tempDrawable = a.getDrawable(R.styleable.PianoView_white_up);
		if(tempDrawable != null){
			whiteKeyUp = tempDrawable;
		}
		tempDrawable = a.getDrawable(R.styleable.PianoView_white_down);
		if(tempDrawable != null){
			whiteKeyDown = tempDrawable;
		}
		tempDrawable = a.getDrawable(R.styleable.PianoView_black_down);
		if(tempDrawable != null){
			blackKeyDown = tempDrawable;
		}
		tempDrawable = a.getDrawable(R.styleable.PianoView_black_up);
		if(tempDrawable != null){
			blackKeyUp = tempDrawable;
		}
		a.recycle();
	}


	/**
	 * Sets whether the user touch should send multiple pianoKeyDown messages as it slides across keys, or only send one pianoKeyDown message when they initially touch down.
	 * 
	 * @param allowSlides
	 */
	public void setAllowSlides(boolean allowSlides){
		this.allowSlides = allowSlides;
	}
	/**
	 * Sets whiteKeyWidth.
	 * 
	 * @param keys
	 */
	public void setWhiteKeysPerScreen(int keys){
		whiteKeysPerScreen = keys;
		// Before layout the width is 0; the stored count is applied by onSizeChanged instead. keys
		// must not be 0. Example: 800 px / 8 = 100 px per white key.
		if(getWidth() > 0){
			this.whiteKeyWidth = getWidth() / whiteKeysPerScreen;
			generateKeyImages();
			invalidate();
		}
	}


	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Bitmaps are rebuilt before onPianoResize so the listener sees the new whiteKeyWidth and
		// images.
		whiteKeyWidth = width / whiteKeysPerScreen;
		// Generate bitmaps 
		generateKeyImages();
		if(pressListener != null){
			pressListener.onPianoResize(this);
		}
	}


	void drawWhites(Canvas canvas, boolean drawText){
		float left = 0;
		for(int octave = 0; octave < TOTAL_OCTAVES; octave++){
			for(int whiteKey : WHITE_KEY_NUMBER_TO_NOTE){
				int note = octave * OCTAVE_LENGTH + whiteKey;
				if(note < leftmostNoteToDraw || note > rightmostNoteToDraw) {
					// Outside the drawing range.
				}else if(keyDownByTouch[note] || keyDownByExternal[note]){
					// Key is pressed down. 
					canvas.drawBitmap(whiteKeyDownB, left, 0, keyHighlighted[note] ? whiteHighlightedPaint : normalPaint);
					canvas.drawBitmap(whiteKeyDownOnlyShadowB, left, 0, keyHighlighted[note] ? whiteHighlightedPaint : normalPaint);
					// (whiteKey + 11) % 12 is the semitone below, wrapping C to B, which is white,
					// so C gets no shadow. No shadow is drawn when the key to the left is out of
					// range, as that black key is not drawn.
					if(!LOCATION_IS_WHITE_KEY[(whiteKey + OCTAVE_LENGTH - 1) % OCTAVE_LENGTH] && note != leftmostNoteToDraw){
						// We have a black key to the left of this
						blackKeyRect = getNoteRect(note - 1);
						canvas.save();
						// Draw a subset so we don't draw over the black keys.
						canvas.clipRect(getNoteRect(note));
						canvas.drawBitmap(whiteKeyDownAlsoShadowB, blackKeyRect.left, blackKeyRect.top, keyHighlighted[note] ? whiteHighlightedPaint : normalPaint);
						canvas.restore();
					}
				}else{
					// Key is not pressed down. Draw light bitmap with shadow.
					canvas.drawBitmap(whiteKeyUpB, left, 0, keyHighlighted[note] ? whiteHighlightedPaint : normalPaint);
					if(drawText){
						// Labels use octave - 1, so note 60 reads C4 and note 0 reads C-1.
						String name = LOCATION_NAME[whiteKey % OCTAVE_LENGTH] + (octave - 1);
						canvas.drawText(name, left + whiteKeyWidth / 2, this.getHeight() - 24 * getResources().getDisplayMetrics().density, this.textPaint);
					}
					// Draw over if we have a black key to the left of this
					if(!LOCATION_IS_WHITE_KEY[(whiteKey + OCTAVE_LENGTH - 1) % OCTAVE_LENGTH] && note != leftmostNoteToDraw){
						blackKeyRect = getNoteRect(note - 1);
						canvas.save();
						// Draw a subset so we don't draw over the black keys.
						canvas.clipRect(getNoteRect(note));
						canvas.drawBitmap(whiteKeyUpAlsoShadowB, blackKeyRect.left, blackKeyRect.top, keyHighlighted[note] ? whiteHighlightedPaint : normalPaint);
						canvas.restore();
					}
				}
				// left advances even for keys outside the drawing range, keeping x positions equal
				// to getNoteRect.
				left = left + whiteKeyWidth;
			}
		}
	}

	/**
	 * Draws any black keys from the bitmaps generated in {@link #generateKeyImages()}.
	 * 
	 * @param canvas
	 */
	void drawBlacks(Canvas canvas){
		float left = 0;
		for(int octave = 0; octave < TOTAL_OCTAVES; octave++){
			for(int pitch = 0; pitch < OCTAVE_LENGTH; pitch++){
				// left advances by every location's span, including white ones, so each black key
				// lands where getNoteRect places it.
				float blackKeyWidth = BLACK_KEY_RELATIVE_WIDTH[pitch] * this.whiteKeyWidth;
				if(LOCATION_IS_WHITE_KEY[pitch]){
					left += blackKeyWidth;
				}else{
					int note = octave * OCTAVE_LENGTH + pitch;
					if(note < leftmostNoteToDraw || note > rightmostNoteToDraw) {
						// Outside the drawing range.
					}else{
						if(keyDownByTouch[note] || keyDownByExternal[note]){
							canvas.drawBitmap(blackKeyDownB, left, 0, keyHighlighted[note] ? blackHighlightedPaint : normalPaint);
						}else{
							canvas.drawBitmap(blackKeyUpB, left, 0, keyHighlighted[note] ? blackHighlightedPaint : normalPaint);
						}
					}
					left += blackKeyWidth;
				}
			}
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		// Whites are drawn before blacks so the black keys cover the top of the white keys.
		drawWhites(canvas, showLabels);
		drawBlacks(canvas);
	}
	/**
	 * Gets the pixel location of a particular note.
	 * @param note
	 * @return
	 */
	public Rect getNoteRect(int note) {
		int octave = note / OCTAVE_LENGTH;
		int location = note % OCTAVE_LENGTH;
		if(LOCATION_IS_WHITE_KEY[location]){
			int whiteKeyInOctave = WHITE_KEY_NOTE_TO_NUMBER[location];
			// Example: note 60 is octave 5, white key 0, so left = 100 * 35 = 3500.
			float left = (whiteKeyWidth * (whiteKeyInOctave + octave * WHITE_KEYS_PER_OCTAVE));
			return new Rect((int)left, 0, (int)(left+whiteKeyWidth), getHeight());
		}else{
			// Black keys are placed by their right edge in white key-widths. Example for note 61
			// with width 100: right = 100 * (29/24 + 35) = 3620, left = 3620.8 - 58.3 = 3562,
			// height 14/24 of the view.
			float right = (whiteKeyWidth * (BLACK_KEY_RELATIVE_WIDTH_CUMULATIVE[location] + WHITE_KEYS_PER_OCTAVE * octave));
			float left = right - whiteKeyWidth * BLACK_KEY_RELATIVE_WIDTH[location];
			return new Rect((int)left, 0, (int)right, (int)(getHeight() * blackKeyRelativeHeight));
		}
	}
	/**
	 * Called only on white keys. In black-key locations, it will return the white key below the black key.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public int getWhiteNoteAtPosition(float x, float y){
		int whiteKeyNumberOverall = (int) (x / whiteKeyWidth);
		int whiteKeyInOctave = whiteKeyNumberOverall % WHITE_KEYS_PER_OCTAVE;
		int octave = whiteKeyNumberOverall / WHITE_KEYS_PER_OCTAVE;
		return octave * OCTAVE_LENGTH + WHITE_KEY_NUMBER_TO_NOTE[whiteKeyInOctave];
	}
	/**
	 * A particular touch location has determined which note we hit.
	 * @param x
	 * @param y
	 * @return the note, or -1 if there is none
	 */
	public int getNoteAtPosition(float x, float y) {
		if(x >= 0 && x < whiteKeyWidth * 128 && y > 0 && y < getHeight()){
			// Only the upper 14/24 of the height can hit a black key; below that every x maps to a
			// white key.
			if(y > getHeight() * blackKeyRelativeHeight){
				// White key.
				int whiteKeyNumberOverall = (int) (x / whiteKeyWidth);
				int whiteKeyInOctave = whiteKeyNumberOverall % WHITE_KEYS_PER_OCTAVE;
				int octave = whiteKeyNumberOverall / WHITE_KEYS_PER_OCTAVE;
				int noteNumber = octave * OCTAVE_LENGTH + WHITE_KEY_NUMBER_TO_NOTE[whiteKeyInOctave];
				if (noteNumber > 127 || noteNumber < 0){
					return -1;
				}else{
					return noteNumber;
				}
			}else{
				// A black key is possible. Find the location within the octave, in white key-widths.
				float positionInOctave = (x / whiteKeyWidth) % WHITE_KEYS_PER_OCTAVE;
				int whiteKeyNumberOverall = (int) (x / whiteKeyWidth);
				int octave = whiteKeyNumberOverall / WHITE_KEYS_PER_OCTAVE;
				for(int location = 0; location < BLACK_KEY_RELATIVE_WIDTH_CUMULATIVE.length; location++){
					// The position within the octave is compared with each key's right edge in
					// turn; the first edge passed gives the location. Example with whiteKeyWidth
					// 100: x 3580 is 0.8 into octave 5, below 29/24, so note 61. At x 3560, 0.6 is
					// below .625, location 0 is white, so the white key below is returned: 60.
					if(positionInOctave < BLACK_KEY_RELATIVE_WIDTH_CUMULATIVE[location]){
						int noteNumber = 0;
						if(LOCATION_IS_WHITE_KEY[location]){
							noteNumber = getWhiteNoteAtPosition(x, y);
						}else{
							noteNumber = location + octave * OCTAVE_LENGTH;
						}
						if (noteNumber > 127 || noteNumber < 0){
							return -1;
						}else{
							return noteNumber;
						}
					}
				}
			}
		}
		return -1;
	}
	private void releaseNote(int note) {
		if(note != -1){
			keyDownByTouch[note] = false;
			// Key state and redraw apply to any note 0..127, but the listener only hears about
			// notes within the drawing range.
			if(pressListener != null && note >= leftmostNoteToDraw && note <= rightmostNoteToDraw){
				pressListener.onPianoKeyUp(this, note);
			}
			invalidate(getNoteRect(note));
		}
	}
	private void pressNote(int note) {
		if(note != -1){
			keyDownByTouch[note] = true;
			if(pressListener != null && note >= leftmostNoteToDraw && note <= rightmostNoteToDraw){
				pressListener.onPianoKeyDown(this, note);
			}
			invalidate(getNoteRect(note));
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int scrollX = this.getScrollX(), scrollY = this.getScrollY();
		// Touch coordinates are shifted into content coordinates so hit-testing matches
		// getNoteRect while scrolled. The shift is undone at the end because the caller still owns
		// the event.
		event.offsetLocation(scrollX, scrollY);
		// ACTION_UP ends the last pointer, and ACTION_CANCEL ends them all, so every tracked key is
		// released and both maps are emptied before onAllPianoKeysUp.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			for(Integer note : pointerIdToNote.values()){
				releaseNote(note);
			}
			pointerIdToNote.clear();
			// No keys down
			noteToPointerIds.clear();
			if(pressListener != null){
				pressListener.onAllPianoKeysUp(this);
			}
		}else if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// ACTION_DOWN is the first pointer of a gesture, which always lands at index 0, and no
			// other pointer can already be on the key, so it is pressed unconditionally.
			int pointerIndex = 0;
			int pointer = event.getPointerId(pointerIndex);
			int note = getNoteAtPosition(event.getX(pointerIndex), event.getY(pointerIndex));
			// Associate pointer with location
			pointerIdToNote.put(pointer, note);
			// noteToPointerIds counts fingers per key: a key is released only when its set becomes
			// empty, so two fingers on one key give one down and one up. A touch outside the keys
			// is tracked under note -1, which pressNote and releaseNote ignore.
			if(noteToPointerIds.get(note) == null){
				noteToPointerIds.put(note, new TreeSet<Integer>());
			}
			// Add to that list those who touched here
			noteToPointerIds.get(note).add(pointer);
			pressNote(note);
		}else if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			// The index of the pointer that went down or up is packed into the action bits;
			// pointer ids can differ from indices, so the id is what gets stored.
			int pointerIndex = (( event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT );
			int pointer = event.getPointerId(pointerIndex);
			int note = getNoteAtPosition(event.getX(pointerIndex), event.getY(pointerIndex));
			// Associate pointer with location
			pointerIdToNote.put(pointer, note);
			if(noteToPointerIds.get(note) == null){
				noteToPointerIds.put(note, new TreeSet<Integer>());
			}
			// Add to that list those who touched here
			noteToPointerIds.get(note).add(pointer);
			// There was nobody there before. Set it off.
			if(noteToPointerIds.get(note).size() == 1){
				pressNote(note);
			}
		}else if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			int pointerIndex = ((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			int pointer = event.getPointerId(pointerIndex);
			// The key is the one this pointer is tracked on, wherever it lifts.
			int note = pointerIdToNote.get(pointer) == null ? -1 : pointerIdToNote.get(pointer);
			// note has already been associated with this particular pointer before. Remove it.
			pointerIdToNote.remove(pointer);
			// Remove pointer from set of those at this location
			if(noteToPointerIds.get(note) == null){
				noteToPointerIds.put(note, new TreeSet<Integer>());
			}
			noteToPointerIds.get(note).remove(pointer);
			// There is nobody left, so release the key.
			if(noteToPointerIds.get(note).size() == 0){
				releaseNote(note);
			}
		}else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			for(int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++){
				int pointer = event.getPointerId(pointerIndex);
				// Historical samples are replayed before the current position so a fast slide
				// across several keys presses and releases each key it passed over, not only the
				// last one.
				for(int pos = 0; pos < event.getHistorySize(); pos++){
					int note = getNoteAtPosition(event.getHistoricalX(pointerIndex, pos), event.getHistoricalY(pointerIndex, pos));
					// See if we started or finished its key
					int oldNote = pointerIdToNote.get(pointer) == null ? -1 : pointerIdToNote.get(pointer);
					if(note != oldNote){
						// Remove this note, and attempt to remove this pointer from that note's collection of pointers. If it is empty, set off a keyUp
						pointerIdToNote.remove(pointer);
						if(noteToPointerIds.get(oldNote) == null){
							noteToPointerIds.put(oldNote, new TreeSet<Integer>());
						}
						noteToPointerIds.get(oldNote).remove(pointer);
						if(noteToPointerIds.get(oldNote).size() == 0){
							releaseNote(oldNote);
						}
						// Join the new set
						pointerIdToNote.put(pointer, note);
						if(noteToPointerIds.get(note) == null){
							noteToPointerIds.put(note, new TreeSet<Integer>());
						}
						noteToPointerIds.get(note).add(pointer);
						// Set off a key if this is the first pointer there
						if(noteToPointerIds.get(note).size() == 1 && allowSlides){
							pressNote(note);
						}
					}
				}
				int note = getNoteAtPosition(event.getX(pointerIndex), event.getY(pointerIndex));
				// See if we started or finished its key
				int oldNote = pointerIdToNote.get(pointer) == null ? -1 : pointerIdToNote.get(pointer);
				if(note != oldNote){
					// Remove this note, and attempt to remove this pointer from that note's collection of pointers. If it is empty, set off a keyUp
					pointerIdToNote.remove(pointer);
					if(noteToPointerIds.get(oldNote) == null){
						noteToPointerIds.put(oldNote, new TreeSet<Integer>());
					}
					noteToPointerIds.get(oldNote).remove(pointer);
					if(noteToPointerIds.get(oldNote).size() == 0){
						releaseNote(oldNote);
					}
					// Join the new set
					pointerIdToNote.put(pointer, note);
					if(noteToPointerIds.get(note) == null){
						noteToPointerIds.put(note, new TreeSet<Integer>());
					}
					noteToPointerIds.get(note).add(pointer);
					// Set off a key if this is the first pointer there
					if(noteToPointerIds.get(note).size() == 1 && allowSlides){
						pressNote(note);
					}
				}
			}
		}
		event.offsetLocation(-scrollX, -scrollY);
		return true;
	}

	/**
	 * Renders the key drawables into bitmaps sized for the current key width and view height,
	 * so they don't have to be rebuilt each time a key is drawn.
	 */
	private void generateKeyImages(){
		int height = getHeight();
		// All black key bitmaps use location 1's width, 7/12 of a white key: 58 px at width 100.
		// The key drawables are the constructor's defaults or the layout's.
		int blackKeyHeight = (int) (height * blackKeyRelativeHeight), blackKeyWidth = (int)(BLACK_KEY_RELATIVE_WIDTH[1] * whiteKeyWidth);
		// white key down
		whiteKeyDownB = Bitmap.createBitmap(whiteKeyWidth, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(whiteKeyDownB);
		whiteKeyDown.setBounds(0, 0, whiteKeyWidth, height);
		whiteKeyDown.draw(c);
		
		// white key down, just shadow
		whiteKeyDownOnlyShadowB = Bitmap.createBitmap(whiteKeyWidth, height, Bitmap.Config.ARGB_8888);
		c = new Canvas(whiteKeyDownOnlyShadowB);
		Drawable whiteKeyDownOnlyShadow = getResources().getDrawable(R.drawable.pressed_white_only_shadow);
		whiteKeyDownOnlyShadow.setBounds(0, 0, whiteKeyWidth, height);
		whiteKeyDownOnlyShadow.draw(c);
		
		// white key up, shadow cast by the black key to its left. Drawn clipped to the white key.
		Drawable whiteKeyUpAlsoShadow = getResources().getDrawable(R.drawable.unpressed_white_also_shadow);
		// The shadow bitmaps are a black key enlarged by the offset dimension, so the shadow
		// extends past the key's right and bottom edges.
		whiteKeyUpAlsoShadowB = Bitmap.createBitmap(
				(int) (blackKeyWidth + getResources().getDimension(R.dimen.white_key_up_shadow_offset)),
				(int) (blackKeyHeight + getResources().getDimension(R.dimen.white_key_up_shadow_offset)), Bitmap.Config.ARGB_8888);
		c = new Canvas(whiteKeyUpAlsoShadowB);
		whiteKeyUpAlsoShadow.setBounds(
				0, 0,
				(int) (blackKeyWidth + getResources().getDimension(R.dimen.white_key_up_shadow_offset)),
				(int) (blackKeyHeight + getResources().getDimension(R.dimen.white_key_up_shadow_offset)));
		whiteKeyUpAlsoShadow.draw(c);
		
		// white key down, shadow cast by the black key to its left
		Drawable whiteKeyDownAlsoShadow = getResources().getDrawable(R.drawable.pressed_white_also_shadow);
		whiteKeyDownAlsoShadowB = Bitmap.createBitmap(
				(int) (blackKeyWidth + getResources().getDimension(R.dimen.white_key_down_shadow_offset_x)),
				(int) (blackKeyHeight + getResources().getDimension(R.dimen.white_key_down_shadow_offset_x)), Bitmap.Config.ARGB_8888);
		c = new Canvas(whiteKeyDownAlsoShadowB);
		whiteKeyDownAlsoShadow.setBounds(
				0, 0,
				(int) (blackKeyWidth + getResources().getDimension(R.dimen.white_key_down_shadow_offset_x)),
				(int) (blackKeyHeight + getResources().getDimension(R.dimen.white_key_down_shadow_offset_x)));
		whiteKeyDownAlsoShadow.draw(c);
		
		blackKeyDownB = Bitmap.createBitmap(blackKeyWidth, blackKeyHeight, Bitmap.Config.ARGB_8888);
		c = new Canvas(blackKeyDownB);
		blackKeyDown.setBounds(0, 0, blackKeyWidth, blackKeyHeight);
		blackKeyDown.draw(c);
		
		whiteKeyUpB = Bitmap.createBitmap(whiteKeyWidth, height, Bitmap.Config.ARGB_8888);
		c = new Canvas(whiteKeyUpB);
		whiteKeyUp.setBounds(0, 0, whiteKeyWidth, height);
		whiteKeyUp.draw(c);
		
		blackKeyUpB = Bitmap.createBitmap(blackKeyWidth, blackKeyHeight, Bitmap.Config.ARGB_8888);
		c = new Canvas(blackKeyUpB);
		blackKeyUp.setBounds(0, 0, blackKeyWidth, blackKeyHeight);
		blackKeyUp.draw(c);
	}
	private void postInvalidateKey(int note){
		Rect rect = getNoteRect(note);
		postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
	}
	/**
	 * Send a keyUp from an external source.
	 * @param note
	 */
	public void externalKeyUp(int note) {
		// External state is kept apart from touch state so releasing one source does not lift a
		// key still held by the other. postInvalidate lets this be called off the UI thread; note
		// must be 0..127.
		keyDownByExternal[note] = false;
		postInvalidateKey(note);
	}
	/**
	 * Send a keyDown from an external source.
	 * @param note
	 */
	public void externalKeyDown(int note) {
		keyDownByExternal[note] = true;
		postInvalidateKey(note);
	}
	/**
	 * Sets which keys are highlighted.
	 * 
	 */
	public void setLitKeys(int ... litKeys){
		// Reset those not on the list.
		boolean[] newerKeys = new boolean[128];
		boolean[] olderKeys = this.keyHighlighted;
		// Both newly lit keys and keys that went dark are redrawn; keys outside 0..127 throw.
		for(int key : litKeys){
			newerKeys[key] = true;
			postInvalidateKey(key);
		}
		// The array is replaced rather than cleared so olderKeys still holds the previous state
		// for the loop below.
		keyHighlighted = newerKeys;
		for(int key = 0; key < 128; key++){
			if(olderKeys[key] && !newerKeys[key]) {
				postInvalidateKey(key);
			}
		}
	}
	/**
	 * Scrolls so that this note is at the left edge, assuming that doesn't move us past rightmost.
	 * @param note
	 */
	public void scrollToKey(int note){
		// This goes through the overridden scrollTo, so the result is clamped again there.
		scrollTo(
				Math.min(
						// Don't go too right
						this.getNoteRect(rightmostNoteToDraw).right - this.getWidth(),
						// Don't go too left
						this.getNoteRect(Math.max(note, leftmostNoteToDraw)).left),
				0);
	}
	@Override
	public void scrollTo(int x, int y) {
		// The left clamp is applied first and the right clamp last, so when the range is narrower
		// than the view the right limit wins.
		super.scrollTo(
				// Don't go too right
				Math.min(this.getNoteRect(rightmostNoteToDraw).right - this.getWidth(),
						// Don't go too left
						Math.max(x, this.getNoteRect(leftmostNoteToDraw).left)),
				y);
	}
	/**
	 * Only keys within the given range are drawn.
	 * 
	 * @param lowestToDraw
	 * @param highestToDraw
	 */
	public void setDrawingRange(int lowestToDraw, int highestToDraw) {
		leftmostNoteToDraw = lowestToDraw;
		rightmostNoteToDraw = highestToDraw;
		postInvalidate();
	}

	public float getWhiteKeyWidth() {
		return this.whiteKeyWidth;
	}

	public void setOnPianoPressListener(OnPianoPressListener onPianoPressListener) {
		pressListener = onPianoPressListener;
	}
	public void setOnInvalidateListener(OnInvalidateListener invalidateListener) {
		this.invalidateListener = invalidateListener;
	}
	/**
	 * Whether to print the names of the keys on the white notes.
	 * 
	 * @param doPrint
	 */
	public void showLabels(boolean doPrint) {
		this.showLabels = doPrint;
		postInvalidate();
	}
	
	/**
	 * The note at the left edge of the visible area.
	 * @return
	 */
	public int getFirstVisibleNote(){
		// We want the most-left to be the one with the smallest note number.
		return Math.min(getNoteAtPosition(getScrollX(), 1), getNoteAtPosition(getScrollX(), getHeight() - 1));
	}
	public int getLastVisibleNote(){
		return Math.max(getNoteAtPosition(getScrollX() + getWidth(), 1), getNoteAtPosition(getScrollX() + getWidth(), getHeight() - 1));
	}
	@Override
	public void invalidate() {
		super.invalidate();
		if(this.invalidateListener != null){
			this.invalidateListener.invalidate(this);
		}
	}
	@Override
	public void invalidate(Rect dirty) {
		// The listener gets its own copy, so changes it makes do not reach the caller's Rect.
		Rect dirtyCopy = new Rect(dirty);
		super.invalidate(dirty);
		if(this.invalidateListener != null){
			this.invalidateListener.invalidate(this, dirtyCopy);
		}
	}
}
