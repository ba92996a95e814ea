/*
 * Checked exception for invalid MIDI data, optionally carrying a detail message passed to
 * Exception.
 */
package org.tritonus.javax.sound.midi;

public class InvalidMidiDataException extends Exception
{
	private static final long serialVersionUID = 2339419029753691568L;

	public InvalidMidiDataException()
	{
		super();
	}

	public InvalidMidiDataException(String sMessage)
	{
		super(sMessage);
	}

}

/*** InvalidMidiDataException.java ***/
