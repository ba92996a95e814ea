package org.tritonus.midi;

import java.util.Set;

import org.tritonus.javax.sound.midi.spi.MidiFileReader;
import org.tritonus.javax.sound.midi.spi.MidiFileWriter;
import org.tritonus.util.ArraySet;

/**
 * The MIDI file readers and writers MidiSystem uses, in the order they were added (TInit adds the
 * standard ones).
 */
public class TMidiConfig
{
	private static Set<MidiFileReader> sm_midiFileReaders = new ArraySet<MidiFileReader>();
	private static Set<MidiFileWriter> sm_midiFileWriters = new ArraySet<MidiFileWriter>();

	public static synchronized void addMidiFileReader(MidiFileReader reader)
	{
		sm_midiFileReaders.add(reader);
	}

	public static synchronized void addMidiFileWriter(MidiFileWriter writer)
	{
		sm_midiFileWriters.add(writer);
	}

	public static synchronized Set<MidiFileReader> getMidiFileReaders()
	{
		return sm_midiFileReaders;
	}

	public static synchronized Set<MidiFileWriter> getMidiFileWriters()
	{
		return sm_midiFileWriters;
	}
}

/*** TMidiConfig.java ***/
