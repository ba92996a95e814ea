/*
 * Static factories for the MIDI messages used when recording: program changes, note on/off events,
 * the end-of-track meta event and a tempo meta event. Each call builds a fresh message and passes
 * invalid-data errors up to the caller.
 */
package zenrebex.musical.pro.audio;

import org.tritonus.javax.sound.midi.InvalidMidiDataException;
import org.tritonus.javax.sound.midi.MetaMessage;
import org.tritonus.javax.sound.midi.MidiMessage;
import org.tritonus.javax.sound.midi.ShortMessage;

/**
 * Generates various kinds of MIDI messages, like the message to instantiate an instrument (change patch).
 */
public class MidiMessageHelper {
	public static MidiMessage instrumentChange(int instrumentNbr, int midiChannel) throws InvalidMidiDataException {
        ShortMessage instrumentChange = new ShortMessage();
        // The program number goes in the first data byte. A program change has no second value, so
        // 0 fills it.
        instrumentChange.setMessage(ShortMessage.PROGRAM_CHANGE, midiChannel, instrumentNbr, 0);
        return instrumentChange;
    }

	/**
	 * noteStatus is the status command, such as ShortMessage.NOTE_ON or NOTE_OFF, and setMessage
	 * merges the channel into the status byte.
	 */
	public static MidiMessage noteStatus(int noteStatus, int noteNbr, int velocity, int midiChannel) throws InvalidMidiDataException {
        ShortMessage noteStatusMessage = new ShortMessage();
        noteStatusMessage.setMessage(noteStatus, midiChannel, noteNbr, velocity);
        return noteStatusMessage;
    }
	
	public static MidiMessage endOfTrack() throws InvalidMidiDataException {
        MetaMessage endOfTrack = new MetaMessage();
        byte[] data = new byte[0];
        // Meta type 0x2F is the standard end-of-track event, which carries no data.
        endOfTrack.setMessage(0x2F, data, data.length);
        return endOfTrack;
    }
	
	public static MidiMessage tempoChange(int tempo) throws InvalidMidiDataException {
		// This is integer division, so a tempo of 0 throws ArithmeticException. At 60 BPM the
		// result is 1,000,000 µs.
		long microsecondsPerQuarterNote = 60000000 / tempo;
		byte[] data = new byte[3];
		// The set-tempo meta event (0x51) takes this value as three big-endian bytes: 1,000,000 =
		// 0x0F4240 gives 0x0F, 0x42, 0x40.
		data[0] = (byte) (microsecondsPerQuarterNote >> 16 & 0xff);
        data[1] = (byte) (microsecondsPerQuarterNote >> 8 & 0xff);
        data[2] = (byte) (microsecondsPerQuarterNote & 0xff);
		MetaMessage tempoChangeMessage = new MetaMessage();
        tempoChangeMessage.setMessage(0x51, data, data.length);
        return tempoChangeMessage;
    }
}
