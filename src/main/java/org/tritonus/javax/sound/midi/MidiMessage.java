package org.tritonus.javax.sound.midi;

/**
 * A MIDI message as its raw bytes, status byte first. Subclasses give the bytes their meaning.
 */
public abstract class MidiMessage
{
	protected byte[] data;

	protected MidiMessage(byte[] abData)
	{
		data = abData;
	}

	/**
	 * A copy of the bytes, so changing it leaves the message as it is.
	 */
	public byte[] getMessage()
	{
		return data.clone();
	}

	public int getLength()
	{
		return data.length;
	}
}

/*** MidiMessage.java ***/
