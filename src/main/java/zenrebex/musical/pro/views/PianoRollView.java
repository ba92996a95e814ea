/*
 * Draws the note-on/note-off pairs of a MIDI track as horizontal lines, with time running left to
 * right and higher pitches nearer the top. Callers set the channel count, the tick window and the
 * track. onDraw walks the track backwards, so each note-on already knows when its note ends, using
 * a per-channel, per-pitch table of end ticks. The track is locked while it is read, so a writer
 * that synchronizes on the same track cannot change it during a draw.
 */
package zenrebex.musical.pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;

/**
 * Draws a song as a piano roll. Uses the MIDI track and a range of ticks to show
 *
 */
public class PianoRollView extends View {
	int channels;
	
	//this is the list of midi events and the times the notes end
	Track track;
	/**
	 * endTime[channel][note] holds the tick of the later note-off seen for that pitch. A value of
	 * 0 or less means no note-off is pending, so the note is drawn as still sounding at the right
	 * edge.
	 */
	long [][] endTime;
	
	//these are the times the rest of this view needs to draw
	long startTick, endTick;
	
    public PianoRollView(Context context) {
        super(context);
        // The default window ends at tick 0 and reaches 15000 ticks back, with one channel.
        endTime = new long[1][128];
        startTick = -15000L;
        endTick = 0;
        channels = 1;
    }
    
    public PianoRollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        endTime = new long[1][128];
        startTick = -15000L;
        endTick = 0;
        channels = 1;
    }
    
    public void setChannels(int channels){
    	this.channels = channels;
    	// There must be a row for every channel number in the track, because onDraw indexes the
    	// table directly by the channel of the message. Replacing the array also clears any stored
    	// end ticks.
    	endTime = new long[this.channels][128];
    }
    
    public void setRange(long start, long end) {
    	startTick = start;
    	endTick = end;
    }
    
    public void setMidiTrack(Track track){
    	this.track = track;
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
    	// startTick maps to the left padding edge and endTick to the right one. With width 200, no
    	// padding and a range of -15000..0, tick -7500 gives x = 100.
    	return ((tick - startTick) / (endTick - (float)startTick) * (getWidth() - getPaddingLeft() - getPaddingRight())) + getPaddingLeft();
    }
    
    private float noteToPixel(int note){
		// Higher notes sit nearer the top; with a height of 128, note 60 gives y = 68.
		return ((128 - note)*getHeight()/128.0f);
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        // Draws the roll        
        Paint paint = new Paint();
    	paint.setColor(Color.WHITE);
    	paint.setAntiAlias(false);
        
    	//get notes from track and draw them
        if(track!=null){
        	synchronized(track){
	        	// Iterating from the last event means a note-off is recorded before the note-on
	        	// that it ends is reached.
	        	for(int i=track.size()-1;i>=0;i--){
	    			MidiEvent e = track.get(i);
	    			long tick = e.getTick();
	    			if(e.getMessage() instanceof ShortMessage){
	    				ShortMessage m = (ShortMessage) e.getMessage();
	    				int command = m.getCommand();
	    				int note = m.getData1();
	    				int channel = m.getChannel();
	    				// A NOTE_ON of velocity 0 is a NOTE_OFF.
	    				if(command == ShortMessage.NOTE_ON && m.getData2() > 0){
	    					// No later note-off was seen, so the line runs to the right padding
	    					// edge.
	    					if(endTime[channel][note] <= 0){
	    						canvas.drawLine(tickToPixel(tick), noteToPixel(note),
	    								(getWidth() - getPaddingRight()), noteToPixel(note), paint);
	    					}
	    					else if(endTime[channel][note] > startTick){
		    					// The line is drawn only when the note ends after startTick, so
		    					// notes that finished before the window are skipped.
		    					canvas.drawLine(tickToPixel(tick), noteToPixel(note),
		    							tickToPixel(endTime[channel][note]), noteToPixel(note), paint);
	    					}
	    					// Clearing the entry means an earlier note-on of the same pitch sees
	    					// no pending note-off of its own.
	    					endTime[channel][note] = -1;
	    				} else if(command == ShortMessage.NOTE_OFF || command == ShortMessage.NOTE_ON){
	    					// The remaining cases are NOTE_OFF and NOTE_ON with velocity 0, and
	    					// both are recorded as the end tick for that pitch.
	    					endTime[channel][note] = tick;
	    				}
	    			}
	        	}
        	}
        }
        
        super.onDraw(canvas);
    }
}
