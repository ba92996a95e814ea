/*
 * Has MidiSoundManager build instrument 41's note file under its storagePath, then checks the raw
 * bytes. Each of the 128 per-note files is the 69-byte slice at 69 × note; it starts with MThd,
 * has the instrument at byte 51 and the note at bytes 54, 58 and 63. The slice for note 60 is then
 * parsed as a Standard MIDI File, and its last five events are compared as tick:hex strings.
 */
package zenrebex.musical.pro.audio.soundmanagers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Track;

@RunWith(RobolectricTestRunner.class)
public class MidiSoundManagerTest
{
	/** An instrument's file is 128 MIDI files of 69 bytes, one per note, made from assets/template.mid. */
	@Test
	public void eachNotesFileHoldsTheInstrumentAndTheNote() throws Exception
	{
		// Only the first argument is checked, as 41 in the file name and at byte 51.
		new MidiSoundManager(RuntimeEnvironment.getApplication()).init(41, 60, 60);
		byte[] all = Files.readAllBytes(new File(MidiSoundManager.storagePath + "41.mid").toPath());
		assertEquals(128 * 69, all.length);
		for (int note : new int[] {0, 60, 127}) {
			// For note 60 this is bytes 4140 to 4208.
			byte[] one = Arrays.copyOfRange(all, 69 * note, 69 * note + 69);
			assertEquals("MThd", new String(one, 0, 4, "US-ASCII"));
			assertEquals(41, one[51]);
			assertEquals(note, one[54]);
			assertEquals(note, one[58]);
			assertEquals(note, one[63]);
		}
		// note 60 read as a Standard MIDI File: violin, then middle C sounds and is released
		File c4 = File.createTempFile("note60", ".mid");
		// The slice is written to a temporary file so MidiSystem can parse it on its own.
		Files.write(c4.toPath(), Arrays.copyOfRange(all, 69 * 60, 69 * 61));
		Track track = MidiSystem.getSequence(c4).getTracks()[0];
		List<String> events = new ArrayList<>();
		for (int i = 0; i < track.size(); i++) {
			StringBuilder b = new StringBuilder(track.get(i).getTick() + ":");
			// Two hex digits per byte, so program change C0 with 41 (0x29) prints as c029.
			for (byte x : track.get(i).getMessage().getMessage()) b.append(String.format("%02x", x));
			events.add(b.toString());
		}
		// Only the last five events are compared; anything before them in the template is not
		// checked.
		assertEquals(Arrays.asList("0:c029", "0:903c64", "96:803c40", "288:903c00", "288:ff2f00"),
				events.subList(events.size() - 5, events.size()));
	}
}
