/*
 * Draws song notes as vertical bars, each placed over its key using the key rectangles of a linked
 * PianoView, with time running upward. setPianoView must be called before any notes are drawn,
 * because onDraw reads the piano's key rectangles for every note in range; setRange chooses the
 * tick window and setNotes supplies the list. Bars are stretched drawables picked by key color.
 * Bars for keys outside the visible area are pinned to the nearer edge and faded.
 */
package zenrebex.musical.pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import zenrebex.musical.R;
import zenrebex.musical.pro.Song;

/**
 * Draws a song as a vertical piano roll. Uses the song's notes and the key positions of a PianoView
 *
 */
public class VerticalPianoRollView extends View {
	ArrayList<Song.Note> notes;
	
	//these are the times the rest of this view needs to draw
	long startTick, endTick;
	
	Paint whiteP, blackP, redP, blackBorder;
	Drawable whiteKey, blackKey;
	/**
	 * This is indexed by note % 12, starting at C, with true for white keys; for example, 61 % 12
	 * = 1 is a black key.
	 */
	boolean [] white = {true, false, true, false, true, true, false, true, false, true, false, true};
	long [] startTime = new long[128];
	RectF noteRect;
	Rect noteBounds;
	
	PianoView pianoView;
	
    public VerticalPianoRollView(Context context) {
        super(context);
        startTick = -15000L;
        endTick = 0;
        noteRect = new RectF();
        noteBounds = new Rect();
        initializePaints();
    }
    
    public VerticalPianoRollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startTick = -15000L;
        endTick = 0;
        noteRect = new RectF();
        noteBounds = new Rect();
        initializePaints();
    }
    
    public void setRange(long start, long end) {
    	startTick = start;
    	endTick = end;
    }
    
    public void setNotes(ArrayList<Song.Note> notes) {
    	this.notes = notes;
    }
    
    public void setPianoView(PianoView pianoView) {
    	this.pianoView = pianoView;
    }
    
    public void initializePaints() {
    	whiteKey = getResources().getDrawable(R.drawable.piano_roll_white);
        blackKey = getResources().getDrawable(R.drawable.piano_roll_black);
        
        whiteP = new Paint();
    	whiteP.setColor(Color.WHITE);
    	whiteP.setTextAlign(Paint.Align.CENTER);
    	whiteP.setAntiAlias(true);
    	
    	blackP = new Paint();
    	blackP.setColor(Color.BLACK);
    	blackP.setTextAlign(Paint.Align.CENTER);
    	blackP.setAntiAlias(true);
    	
    	redP = new Paint();
    	redP.setColor(Color.RED);
    	redP.setStrokeWidth(3);
    	redP.setAntiAlias(true);
    	redP.setStyle(Paint.Style.STROKE);
    	
    	blackBorder = new Paint();
    	blackBorder.setColor(Color.BLACK);
        blackBorder.setAlpha(128);

    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 100;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 100;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;    	
    }
    
    private float tickToPixel(long tick){
    	// Time runs upward: startTick lands at the bottom padding edge and endTick at the top one.
    	// With height 400 and range -15000..0, tick -5000 gives y of about 133.
    	return this.getHeight() - ((tick - startTick) / (endTick - (float)startTick)) * (this.getHeight() - getPaddingTop() - getPaddingBottom()) - getPaddingBottom();
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        // Draws the roll
    	canvas.drawColor(Color.rgb(64, 64, 64));
    	
    	int w = getWidth();
    	// Key rectangles are in the piano's content coordinates, and this view's horizontal scroll
    	// decides which of them count as on screen.
    	final int scrollX = this.getScrollX(); 
        
    	//get notes and draw those inside the tick range
        if(notes!=null){
        	boolean first = true;
        	Paint p;
        	Drawable d;
	        for(Song.Note n: notes){
	    		long startTick = n.getStartTick();
	    		long endTick = n.getEndTick();
	    		// Notes that end before the window or start at or after its end are skipped; a
	    		// note that overlaps either edge is still drawn.
	    		if(endTick < this.startTick || startTick >= this.endTick){
	    			continue;
	    		} else {
	    			// The margin of 6 and the minimum height of 16 are density-independent sizes
	    			// converted to pixels.
	    			int margin = (int)(6*this.getResources().getDisplayMetrics().density);
	    			int note = n.getNote();
	    			if(white[note%12]){
	    				p = whiteP;
	    				d = whiteKey;
	    			} else {
	    				p = blackP;
	    				d = blackKey;
	    			}
	    			noteRect.set(pianoView.getNoteRect(note));
	    			int keyWidth = (int) noteRect.width();
	    			//notes off screen are pinned to the edge and faded
	    			if(noteRect.left < (scrollX-(keyWidth/2))){
	    				noteRect.left = scrollX-(keyWidth/2);
	    				noteRect.right = noteRect.left + keyWidth;
	    				d.setAlpha(96);
	    				p.setAlpha(96);
	    			} else if(noteRect.right > (scrollX+w+(keyWidth/2))){
	    				noteRect.right = scrollX+w+(keyWidth/2);
	    				noteRect.left = noteRect.right - keyWidth;
	    				p.setAlpha(96);
	    				d.setAlpha(96);
	    			} else {
	    				// Alpha is set again here because every note of the same color shares one
	    				// paint and one drawable, which may still hold the faded value from the
	    				// previous note.
	    				d.setAlpha(255);
	    				p.setAlpha(255);
	    			}
	    			
	    			// tickToPixel shrinks as ticks grow, so the start lies lower on screen and
	    			// this difference is the bar length in pixels.
	    			int h = (int)(tickToPixel(startTick) - tickToPixel(endTick));
	    			int minH = (int) (16*this.getResources().getDisplayMetrics().density);
	    			// This pads h so the bar plus both margins is at least minH. At density 1, a
	    			// note of 0 pixels gets h = 4 and a total height of 16.
	    			if((h+(margin*2)) < minH){
	    				h += minH - (h+(margin*2));
	    			}
	    			// The top is the end tick's y minus the margin, and the bottom extends h plus
	    			// the margin below it, which is about the start tick's y plus the margin.
	    			noteRect.set(noteRect.left, tickToPixel(endTick)-margin, noteRect.right, tickToPixel(endTick)+h+margin);
	    			noteRect.round(noteBounds);
	    			d.setBounds(noteBounds);
	    			d.draw(canvas);
	    			
	    			if(first && startTick >= this.startTick && note < 128){
	    				first = false;
	    			}
	    		}
	        }
        }
        // A 3-pixel strip at the bottom is shaded, offset by the scroll so it stays within the
        // visible area.
        canvas.drawRect(this.getScrollX(), this.getHeight()-3, this.getScrollX()+w, this.getHeight(), blackBorder);

        super.onDraw(canvas);
    }
}
