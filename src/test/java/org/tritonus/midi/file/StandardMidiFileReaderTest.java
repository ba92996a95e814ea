package org.tritonus.midi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.tritonus.javax.sound.midi.InvalidMidiDataException;
import org.tritonus.javax.sound.midi.MetaMessage;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;

public class StandardMidiFileReaderTest
{
	/** A Standard MIDI File of the type, resolution 480, one MTrk chunk per hex string of events. */
	static byte[] smf(int type, String... tracks)
	{
		StringBuilder hex = new StringBuilder(String.format("4D546864 00000006 %04X %04X 01E0", type, tracks.length));
		for (String track : tracks) {
			String events = track.replace(" ", "");
			hex.append(String.format("4D54726B %08X", events.length() / 2)).append(events);
		}
		String s = hex.toString().replace(" ", "");
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static Sequence read(byte[] file) throws Exception
	{
		return new StandardMidiFileReader().getSequence(new ByteArrayInputStream(file));
	}

	@Test
	public void readsDeltaTimesRunningStatusMetaAndSysex() throws Exception
	{
		Sequence sequence = read(smf(0, "00 FF5103 07A120" // tempo 120 BPM
				+ "00 F0 05 7E7F0901F7" // sysex
				+ "8148 90 3C 64" // delta 200: note on 60
				+ "60 3E 64" // delta 96, running status: note on 62
				+ "818000 80 3C 00" // delta 16384: note off 60
				+ "00 3E 00" // running status: note off 62
				+ "00 C1 05 00 06" // program changes, the second by running status
				+ "00 FF2F00"));
		assertEquals(480, sequence.getResolution());
		Track track = sequence.getTracks()[0];
		long[] ticks = new long[track.size()];
		for (int i = 0; i < ticks.length; i++) {
			ticks[i] = track.get(i).getTick();
		}
		assertArrayEquals(new long[] {0, 0, 200, 296, 16680, 16680, 16680, 16680, 16680}, ticks);
		assertEquals(0x51, ((MetaMessage) track.get(0).getMessage()).getType());
		assertArrayEquals(new byte[] {(byte) 0xF0, 0x7E, 0x7F, 0x09, 0x01, (byte) 0xF7}, track.get(1).getMessage().getMessage());
		int[][] shorts = {{0x90, 0, 60, 100}, {0x90, 0, 62, 100}, {0x80, 0, 60, 0}, {0x80, 0, 62, 0}, {0xC0, 1, 5, 0}, {0xC0, 1, 6, 0}};
		for (int i = 0; i < shorts.length; i++) {
			ShortMessage m = (ShortMessage) track.get(i + 2).getMessage();
			assertArrayEquals(shorts[i], new int[] {m.getCommand(), m.getChannel(), m.getData1(), m.getData2()});
		}
		assertEquals(2, track.get(6).getMessage().getLength());
		assertEquals(0x2F, ((MetaMessage) track.get(8).getMessage()).getType());
	}

	/** A type 1 file keeps its tracks apart; it cannot be written back as type 0. */
	@Test
	public void readsTypeOneFile() throws Exception
	{
		Sequence sequence = read(smf(1, "00 FF5103 07A120 00 FF2F00",
				"00 91 40 50 8360 40 00 00 F7 02 F3 01 8360 FF2F00"));
		assertEquals(2, sequence.getTracks().length);
		assertEquals(2, sequence.getTracks()[0].size());
		Track track = sequence.getTracks()[1];
		assertEquals(4, track.size());
		assertEquals(480, track.get(1).getTick());
		assertArrayEquals(new byte[] {(byte) 0xF7, (byte) 0xF3, 1}, track.get(2).getMessage().getMessage());
		assertEquals(960, sequence.getTickLength());
		try {
			MidiSystem.write(sequence, 0, new ByteArrayOutputStream());
			fail("two tracks written as type 0");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void malformedFilesRaiseInvalidMidiDataException() throws Exception
	{
		byte[] whole = smf(0, "00 90 3C 64 00 FF2F00");
		byte[][] files = {
				"RIFF0000WAVE".getBytes(),
				smf(0, "00 3C 64"), // data byte before any status
				smf(0, "00 90 3C 64 00 FF0100 00 3E 64"), // meta event ends running status
				smf(0, "FFFFFFFF7F 90 3C 64"), // delta time longer than 4 bytes
				smf(0, "00 90 3C 80"), // data byte above 127
				smf(0, "00 F2 00 00"), // system common message in a file
				smf(0, "00 90 3C"), // event cut off by the end of its chunk
				smf(0, "00 FF2F00", "00 FF2F00"), // type 0 with two tracks
				Arrays.copyOf(whole, whole.length - 3), // file ends inside a chunk
		};
		for (byte[] file : files) {
			try {
				read(file);
				fail("read " + Arrays.toString(file));
			} catch (InvalidMidiDataException e) {
			}
		}
	}
}
