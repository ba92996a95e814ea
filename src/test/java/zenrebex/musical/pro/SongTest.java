/*
 * Builds a two-track MIDI sequence in memory, writes it as a type 1 file, and runs
 * Song.createSongFile on it while recording each progress callback. It then reads the .song back
 * with Song.fromSongFile and checks the tick rate, each note's start, end and next tick, and that
 * the notes' offsets and lengths cover audio.mid exactly with one two-track MIDI file per note.
 * The last checks read the slice for 64 to show that the tempo and instrument are carried into it
 * ahead of the note.
 */
package zenrebex.musical.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;
import org.tritonus.midi.file.StandardMidiFileReader;

import zenrebex.musical.Device;
import zenrebex.musical.pro.audio.MidiMessageHelper;

@RunWith(RobolectricTestRunner.class)
public class SongTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static void note(Track track, int command, int key, int velocity, long tick) throws Exception
	{
		// Every test note goes on channel 0.
		track.add(new MidiEvent(MidiMessageHelper.noteStatus(command, key, velocity, 0), tick));
	}

	/** A type 1 MIDI file becomes a .song: one note at a time, each with its own MIDI slice. */
	@Test
	public void convertsMidiFileToSong() throws Exception
	{
		// 480 ticks per quarter note.
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track tempo = sequence.createTrack();
		tempo.add(new MidiEvent(MidiMessageHelper.tempoChange(60), 0));
		tempo.add(new MidiEvent(MidiMessageHelper.instrumentChange(5, 0), 0));
		Track melody = sequence.createTrack();
		note(melody, ShortMessage.NOTE_ON, 60, 100, 0);
		note(melody, ShortMessage.NOTE_ON, 60, 0, 480); // velocity 0: note off
		note(melody, ShortMessage.NOTE_ON, 64, 100, 480);
		note(melody, ShortMessage.NOTE_ON, 67, 100, 480); // chord: the first key wins
		// Both stop at 960, but only 64 becomes a note, so 64 ends at 960.
		note(melody, ShortMessage.NOTE_OFF, 64, 0, 960);
		note(melody, ShortMessage.NOTE_OFF, 67, 0, 960);
		// The rest from 960 to 1200 becomes 64's next tick, 1200.
		note(melody, ShortMessage.NOTE_ON, 62, 100, 1200);
		note(melody, ShortMessage.NOTE_OFF, 62, 0, 1440);
		melody.add(new MidiEvent(MidiMessageHelper.endOfTrack(), 1440));
		File mid = folder.newFile("tune.mid");
		MidiSystem.write(sequence, 1, mid);

		Device.setUp();
		String songPath = new File(folder.getRoot(), "tune.song").getPath();
		ArrayList<String> progress = new ArrayList<String>();
		// One callback per note, as index/count, four in all.
		Song.createSongFile(mid.getPath(), songPath, (index, count) -> progress.add(index + "/" + count));
		assertEquals("[1/4, 2/4, 3/4, 4/4]", progress.toString());

		// At 60 BPM one 480-tick beat lasts 1000 ms, hence 0.48 ticks per millisecond.
		Song song = Song.fromSongFile(songPath, folder.getRoot().getPath());
		// 1440 ticks at 480 a beat and 60 BPM play 3 s.
		assertEquals(0.48, song.getTicksPerMillisecond(), 1e-9);
		// Rows are note, start, end, next. The first row holds 999 with all ticks 0; after it,
		// 62's next equals its own end, 1440.
		long[][] expected = {{999, 0, 0, 0}, {60, 0, 480, 480}, {64, 480, 960, 1200}, {62, 1200, 1440, 1440}};
		byte[] audio = Files.readAllBytes(new File(folder.getRoot(), "audio.mid").toPath());
		long offset = 0;
		Sequence[] slices = new Sequence[4];
		for (int i = 0; i < expected.length; i++) {
			Song.Note n = song.getNotes().get(i);
			assertArrayEquals(expected[i], new long[] {n.getNote(), n.getStartTick(), n.getEndTick(), n.getNextTick()});
			// Offsets must be back to back, starting at 0, so that the slices cover audio.mid with
			// no gaps.
			assertEquals(offset, n.getFileOffset());
			offset += n.getFileLength();
			// Each slice must parse on its own as a Standard MIDI File.
			slices[i] = new StandardMidiFileReader().getSequence(
					new ByteArrayInputStream(audio, (int) n.getFileOffset(), (int) n.getFileLength()));
			assertEquals(2, slices[i].getTracks().length);
		}
		assertEquals(audio.length, offset);

		// The slice of 64 has it at tick 0, after the tempo and instrument set before it.
		Track[] slice = slices[2].getTracks();
		assertEquals(0x51, slice[0].get(0).getMessage().getMessage()[1]);
		assertArrayEquals(new byte[] {(byte) 0xC0, 5}, slice[0].get(1).getMessage().getMessage());
		MidiEvent on = slice[1].get(1); // after the note off of 60
		assertArrayEquals(new byte[] {(byte) 0x90, 64, 100}, on.getMessage().getMessage());
		// The slice moves 64 to tick 0 even though it starts at 480 in the song.
		assertEquals(0, on.getTick());
	}
}
