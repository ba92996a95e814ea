/*
 * Records live note presses into a one-track MIDI sequence timed by the wall clock, and tracks
 * which notes were pressed between polls. start runs first: it resets the clock and builds the
 * track with tempo and instrument events. After that, noteOn and noteOff append events stamped
 * with the elapsed milliseconds, stop appends end-of-track, and saveToFile writes the sequence.
 */
package zenrebex.musical.pro.audio;

import java.io.File;
import java.io.IOException;

import org.tritonus.javax.sound.midi.InvalidMidiDataException;
import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;

public class MidiRecorder {
    Sequence sequence;
    boolean recording = false;
    Track track;
    long startTime;
    
    /**
     * Indexed by MIDI note number. noteOn sets an entry, and getPlayedSinceLastCheck clears all of
     * them.
     */
    boolean[] playedSinceLastCheck = new boolean[128];
	
	public boolean[] getPlayedSinceLastCheck() {
		// Hands out the current array and swaps in a blank one, so each press is reported to only
		// one check.
		boolean[] played = playedSinceLastCheck;
		playedSinceLastCheck = new boolean[128];
		return played;
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	public Track getTrack() {
		return track;
	}

    public void start(int instrument, int channelCount) {
    	startTime = System.currentTimeMillis();
    	try {
    		// At 60 BPM one quarter note lasts one second, so 1000 ticks per quarter makes one
    		// tick one millisecond. This is why getLength's milliseconds serve directly as tick
    		// positions.
    		sequence = new Sequence(Sequence.PPQ, 1000);
    		track = sequence.createTrack();
    		track.add(new MidiEvent(MidiMessageHelper.tempoChange(60), 0));
			// Sets the same instrument on channels 0 to channelCount-1, all at tick 0.
			for (int i = 0; i < channelCount; i++)
				track.add(new MidiEvent(MidiMessageHelper.instrumentChange(instrument, i), 0));
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}

    	recording = true;
    }

    private void noteStatus(int note, int status, int channel) {
        // Before the first start the track is null, so note events are dropped.
        if (track != null) { 
	        try {
				// Velocity is always the full 127.
				track.add(new MidiEvent(MidiMessageHelper.noteStatus(status, note, 127, channel), getLength()));
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
        }
    }
    
    public void stop() {
        // Calling stop before any start is rejected.
        if (track == null) {
            throw new IllegalStateException();
        } else {
        	try {
				track.add(new MidiEvent(MidiMessageHelper.endOfTrack(), getLength()));
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
            recording = false;
        }
    }
    
    public void noteOn(int note, int channel) {
    	noteStatus(note, ShortMessage.NOTE_ON, channel);
    	// note must be 0..127 or this index throws.
    	playedSinceLastCheck[note] = true;
    }
    
    public void noteOff(int note, int channel) {
    	noteStatus(note, ShortMessage.NOTE_OFF, channel);
    }

    /**
     * @return false when the file could not be written
     */
    public boolean saveToFile(File path) {
        try {
            // File type 0 is the single-track standard MIDI format, which matches the one track
            // built in start.
            MidiSystem.write(sequence, 0, path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public long getLength() {
        return System.currentTimeMillis() - startTime;
    }

}
