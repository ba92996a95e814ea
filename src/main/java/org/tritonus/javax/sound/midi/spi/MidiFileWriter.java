/*
 * Declares writers that store a Sequence as a numbered MIDI file type in a File or OutputStream,
 * plus support checks built on the subclass's type lists.
 */
package org.tritonus.javax.sound.midi.spi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.tritonus.javax.sound.midi.Sequence;

public abstract class MidiFileWriter
{
	/**
	 * Linear scan of getMidiFileTypes(); an empty array means no type is supported.
	 */
	public boolean isFileTypeSupported(int nFileType)
	{
		int[] anFileTypes = getMidiFileTypes();
		for (int i = 0; i < anFileTypes.length; i++)
		{
			if (anFileTypes[i] == nFileType)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan over the types reported for this sequence, so the answer can differ per sequence.
	 */
	public boolean isFileTypeSupported(int nFileType, Sequence sequence)
	{
		int[] anFileTypes = getMidiFileTypes(sequence);
		for (int i = 0; i < anFileTypes.length; i++)
		{
			if (anFileTypes[i] == nFileType)
			{
				return true;
			}
		}
		return false;
	}

	public abstract int[] getMidiFileTypes();

	public abstract int[] getMidiFileTypes(Sequence sequence);

	public abstract int write(Sequence in, int fileType, File out) throws IOException;

	public abstract int write(Sequence in, int fileType, OutputStream out) throws IOException;
}

/*** MidiFileWriter.java ***/
