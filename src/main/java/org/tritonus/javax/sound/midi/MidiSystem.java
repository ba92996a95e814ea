package org.tritonus.javax.sound.midi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.tritonus.TInit;
import org.tritonus.javax.sound.midi.spi.MidiFileReader;
import org.tritonus.javax.sound.midi.spi.MidiFileWriter;
import org.tritonus.midi.TMidiConfig;

/**
 * Reads and writes MIDI files through the readers and writers registered in TMidiConfig.
 */
public class MidiSystem
{
	static
	{
		// Loading TInit registers the standard MIDI file reader and writer.
		try
		{
			Class.forName(TInit.class.getName(), true, MidiSystem.class.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The first reader that understands the file gives the sequence; if none does, the last
	 * reader's complaint is thrown.
	 */
	public static Sequence getSequence(File file) throws InvalidMidiDataException, IOException
	{
		InvalidMidiDataException exception = new InvalidMidiDataException("no MIDI file reader");
		for (MidiFileReader reader : TMidiConfig.getMidiFileReaders())
		{
			try
			{
				return reader.getSequence(file);
			}
			catch (InvalidMidiDataException e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	/**
	 * Returns the number of bytes written. IllegalArgumentException if no writer can write the
	 * sequence as this file type.
	 */
	public static int write(Sequence sequence, int nFileType, File file) throws IOException
	{
		return getMidiFileWriter(sequence, nFileType).write(sequence, nFileType, file);
	}

	/**
	 * Returns the number of bytes written. The stream is left open, so several files can follow
	 * one another in it.
	 */
	public static int write(Sequence sequence, int nFileType, OutputStream outputStream) throws IOException
	{
		return getMidiFileWriter(sequence, nFileType).write(sequence, nFileType, outputStream);
	}

	private static MidiFileWriter getMidiFileWriter(Sequence sequence, int nFileType)
	{
		for (MidiFileWriter writer : TMidiConfig.getMidiFileWriters())
		{
			if (writer.isFileTypeSupported(nFileType, sequence))
			{
				return writer;
			}
		}
		throw new IllegalArgumentException("no MIDI file writer for type " + nFileType);
	}
}

/*** MidiSystem.java ***/
