/*
 * Declares the contract for parsers that turn MIDI file data into either a format description or a
 * complete Sequence, read from a File, InputStream or URL. Every overload may throw
 * InvalidMidiDataException for data it rejects or IOException when reading fails, and subclasses
 * must supply all six.
 */
package org.tritonus.javax.sound.midi.spi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.tritonus.javax.sound.midi.InvalidMidiDataException;
import org.tritonus.javax.sound.midi.MidiFileFormat;
import org.tritonus.javax.sound.midi.Sequence;

public abstract class MidiFileReader
{
	public abstract MidiFileFormat getMidiFileFormat(File file) throws InvalidMidiDataException, IOException;

	public abstract MidiFileFormat getMidiFileFormat(InputStream inputStream) throws InvalidMidiDataException, IOException;

	public abstract MidiFileFormat getMidiFileFormat(URL url) throws InvalidMidiDataException, IOException;

	public abstract Sequence getSequence(File file) throws InvalidMidiDataException, IOException;

	public abstract Sequence getSequence(InputStream inputStream) throws InvalidMidiDataException, IOException;

	public abstract Sequence getSequence(URL url) throws InvalidMidiDataException, IOException;
}

/*** MidiFileReader.java ***/
