package zenrebex.musical.pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class draws a scaled down version of and responds to input from a PianoView.
 * 
 * It uses the same logic to draw piano keys, but recalculates so the entire usable piano fits in the
 * widget. It also graphically shows a shadow to the right and left of the pianoView part of the 
 * PianoView to show which part of the screen is showing.
 * 
 * To use this, call setScrollableView with the PianoView to draw and scroll.
 * 
 * Set the onscrolllistener so others can react when the PianoView has been scrolled.
 */
public class PianoScrollView extends View implements PianoView.OnInvalidateListener {
    PianoView pianoView;
    
    /**
     * A0 to C8 is the 88-key range, which has 52 white keys. The 52 used below relies on these two
     * notes.
     */
    static final int LEFT_NOTE = 21; //A0
    static final int RIGHT_NOTE = 108; //C8
    
    Paint lines;
    Paint black;
    Paint dark;

    public interface OnScrollListener {
        /**
         * Called when the touch that scrolled the PianoView through this view is released.
         */
        public void onScroll(PianoScrollView scrollView);
    }
    
    private OnScrollListener onScrollListener;
    
    public PianoScrollView(Context context) {
        this(context, null);
    }
    
    public PianoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        black = new Paint();
        black.setColor(Color.BLACK);
        dark = new Paint();
        dark.setColor(Color.BLACK);
        dark.setAlpha(100);
        lines = new Paint();
        lines.setColor(Color.GRAY);
        lines.setAntiAlias(false);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        
        if(pianoView!=null){
            canvas.drawColor(Color.WHITE);
            
            // Pixel width of the A0..C8 span in the PianoView. Scaling by getWidth()/width fits it
            // exactly across this view.
            float width = pianoView.getNoteRect(RIGHT_NOTE).right-pianoView.getNoteRect(LEFT_NOTE).left;
            
            //draw the white keys
            canvas.save();
            canvas.scale(getWidth()/width, getHeight()/(float)pianoView.getHeight(), 0, 0);
            canvas.translate(-pianoView.getNoteRect(LEFT_NOTE).left, 0);
            pianoView.drawWhites(canvas, false);
            canvas.restore();

            //draw the grey lines between keys
            float whiteKeyWidth = getWidth()/52.0f;
            // 51 one-pixel separators between 52 equal white keys.
            for(int i=1;i<52;i++){
                canvas.drawRect((int)(i*whiteKeyWidth), 0, ((int)(i*whiteKeyWidth))+1, getHeight(), lines);
            }
            
            //draw the black keys
            canvas.scale(getWidth()/width, getHeight()/(float)pianoView.getHeight(), 0, 0);
            // The scale above is not restored until after the tints, so the tint rectangles below
            // are in PianoView pixels measured from A0's left edge.
            canvas.save();
            canvas.translate(-pianoView.getNoteRect(LEFT_NOTE).left, 0);
            pianoView.drawBlacks(canvas);
            canvas.restore();
            
            //tint the darks
            canvas.drawRect(0, 0, pianoView.getScrollX()-pianoView.getNoteRect(LEFT_NOTE).left, pianoView.getHeight(), dark);
            canvas.drawRect(pianoView.getScrollX()+pianoView.getWidth()-pianoView.getNoteRect(LEFT_NOTE).left, 0, width, pianoView.getHeight(), dark);
            canvas.restore();
            
            //draw bottom border line
            canvas.drawRect(0, getHeight()-1, getWidth(), getHeight(), black);
        }
        
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        if(isEnabled()){
        	float width = pianoView.getNoteRect(RIGHT_NOTE).right-pianoView.getNoteRect(LEFT_NOTE).left;
        	
        	// Centers the PianoView on the touched point: the touch's fraction of this width picks
        	// a spot in the key span, minus half the PianoView width. With this width 520, span
        	// 5200, A0 at 0, PianoView 1000 wide and a touch at 260, the scroll is 2100.
        	int newScroll = (int) ((e.getX() / getWidth()) * width + pianoView.getNoteRect(LEFT_NOTE).left - pianoView.getWidth()/2);
        	int maxScroll = pianoView.getNoteRect(RIGHT_NOTE).right - pianoView.getWidth();
        	// Clamped so the PianoView never shows past A0 on the left or C8 on the right.
        	if(newScroll < pianoView.getNoteRect(LEFT_NOTE).left){
        		newScroll = pianoView.getNoteRect(LEFT_NOTE).left;
        	}
        	else if(newScroll > maxScroll) {
        		newScroll = maxScroll;
        	}
        	
            pianoView.scrollTo(newScroll, 0);
        	
        	invalidate();
        	// Listeners hear only the release, not each move.
        	if(e.getAction()==MotionEvent.ACTION_UP){
        		if(onScrollListener!=null){
        			onScrollListener.onScroll(this);
        		}
        	}
        }
        // Every touch is consumed, even when disabled.
        return true;
    }
    
    public void setOnScrollListener(OnScrollListener onScrollListener){
        this.onScrollListener = onScrollListener;
    }

    /**
     * Set the piano view to scroll. Touches on this view scroll the other view, and
     * invalidations of the other view redraw this one.
     */
    public void setScrollableView(PianoView view) {
        this.pianoView = view;
        
        // Takes over the PianoView's invalidate listener, so redraws of it repaint this view.
        this.pianoView.setOnInvalidateListener(this);
    }

    public void setOctave(int octave) {
    }

    @Override
    public void invalidate(View v) {
        invalidate();
    }

    /**
     * Maps a dirty rect from PianoView pixels into this view with the same translate and scale as
     * onDraw. With A0 at 0 and xScale 0.1, dirty left 2100 becomes 210.
     */
    @Override
    public void invalidate(View v, Rect dirty) {
        float width = pianoView.getNoteRect(RIGHT_NOTE).right-pianoView.getNoteRect(LEFT_NOTE).left;
        float xScale = getWidth() / width;
        float yScale = getHeight()/ (float)pianoView.getHeight();
        float xTranslate = -pianoView.getNoteRect(LEFT_NOTE).left;
        Rect r = new Rect(dirty);
        r.left = (int) ((r.left + xTranslate) * xScale);
        r.right = (int) ((r.right + xTranslate) * xScale);
        r.top = (int) (r.top * yScale);
        r.bottom = (int) (r.bottom * yScale);
        invalidate(r);
    }

}
