/*
 * Stores the number of white keys shown per screen as a persisted integer preference, edited in a
 * full-screen dialog that holds a seek bar and a live piano preview. The seek bar runs from 0 to
 * MAX-MIN and its progress is offset by MIN, so a value saved from the dialog lies between 3 and
 * 22. onBindDialogView must run before onDialogClosed, because the close handler reads the seek
 * bar that it assigns.
 */
package zenrebex.musical.pro.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import zenrebex.musical.R;
import zenrebex.musical.pro.views.PianoView;

/**
 * a preference to set the piano size. a seek bar and a piano view previewing the number of white keys per screen
 *
 */
public class PianoKeyWidthDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private static final int MAX = 22;
    private static final int MIN = 3;
    PianoView pianoView;
    SeekBar seekBar; 
    
        private Integer number = 1;

        public PianoKeyWidthDialogPreference(Context context, AttributeSet attrs) {
                super(context, attrs);
            
                setDialogLayoutResource(R.layout.piano_size_preference);
        }
        
        @Override
        protected Object onGetDefaultValue(TypedArray a, int index) {
                return a.getInteger(index, 1);
        }

        public void setInt(Integer number) {
                this.number = number;
            this.persistInt(this.number);
        }
        
        public Integer getInt() {
                return number;
        }
        
        @Override
        protected void showDialog(Bundle state) {
                super.showDialog(state);
                // The dialog fills the window so the piano preview gets the full screen width.
                this.getDialog().getWindow().setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        }
        
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        // Progress 0..19 maps to 3..22 white keys; for a stored value of 10, the starting progress
        // is 7.
        seekBar.setMax(MAX-MIN);
        seekBar.setProgress(getInt()-MIN);
        pianoView = (PianoView) view.findViewById(R.id.pianoView);
        pianoView.setWhiteKeysPerScreen(getInt());
        
        seekBar.setOnSeekBarChangeListener(this);
    }
        
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult){
            Integer number = this.seekBar.getProgress()+MIN;
            // A registered change listener can veto the new value, and the value is kept and
            // persisted only if the listener returns true.
            if(this.callChangeListener(number)){
                setInt(number);
            }
        }
    }

        @Override
        protected void onSetInitialValue(boolean restore, Object defaultValue) {
                // On restore, the persisted value is read, with the current field as the fallback;
                // otherwise the default from onGetDefaultValue is used, which is 1 when the XML
                // gives none. Either way, setInt writes the result back.
                setInt(restore ? getPersistedInt(number) : ((Integer) defaultValue));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This updates only the preview while the user drags; nothing is saved until the
            // dialog closes with a positive result.
            this.pianoView.setWhiteKeysPerScreen(MIN+progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

}
