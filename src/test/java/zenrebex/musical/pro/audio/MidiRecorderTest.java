/*
 * Records two notes on two channels with MidiRecorder, saves them, and reads the file back through
 * tritonus MidiSystem. It checks that the played flags clear after each read, the save result for
 * a good path and for a missing folder, the header events written first, and that every saved
 * event matches the recorder's own track in tick and bytes.
 */
package zenrebex.musical.pro.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.Track;

public class MidiRecorderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Played notes are saved as a Standard MIDI File that reads back event for event. */
	@Test
	public void recordsPlayedNotesToMidiFile() throws Exception
	{
		MidiRecorder recorder = new MidiRecorder();
		// The arguments reappear below as program 24 on channels 0 and 1.
		recorder.start(24, 2);
		// The sleeps put the notes at later ticks than the header events.
		Thread.sleep(20);
		recorder.noteOn(60, 0);
		recorder.noteOn(64, 1);
		boolean[] played = recorder.getPlayedSinceLastCheck();
		assertTrue(played[60] && played[64] && !played[62]);
		// Reading the flags clears them, so a second read reports 60 as not played.
		assertFalse(recorder.getPlayedSinceLastCheck()[60]);
		Thread.sleep(30);
		recorder.noteOff(60, 0);
		recorder.noteOff(64, 1);
		recorder.stop();
		assertFalse(recorder.isRecording());
		File file = folder.newFile("recording.mid");
		assertTrue(recorder.saveToFile(file));
		// A missing parent folder makes saveToFile return false rather than throw.
		assertFalse(recorder.saveToFile(new File(folder.getRoot(), "missing/recording.mid")));

		Sequence sequence = MidiSystem.getSequence(file);
		// 1000 ticks per quarter at 60 BPM makes one tick one millisecond.
		assertEquals(1000, sequence.getResolution());
		Track track = sequence.getTracks()[0], recorded = recorder.getTrack();
		// 8 events: the three header events checked next, then the recorded notes.
		assertEquals(8, track.size());
		// 60 BPM tempo and the instrument on both channels, then the notes as recorded.
		assertArrayEquals(new byte[] {(byte) 0xFF, 0x51, 3, 0x0F, 0x42, 0x40}, track.get(0).getMessage().getMessage());
		assertArrayEquals(new byte[] {(byte) 0xC0, 24}, track.get(1).getMessage().getMessage());
		assertArrayEquals(new byte[] {(byte) 0xC1, 24}, track.get(2).getMessage().getMessage());
		for (int i = 0; i < track.size(); i++) {
			assertEquals(recorded.get(i).getTick(), track.get(i).getTick());
			assertArrayEquals(recorded.get(i).getMessage().getMessage(), track.get(i).getMessage().getMessage());
		}
	}
}
