package org.tritonus.javax.sound.midi;

import java.io.ByteArrayOutputStream;

/**
 * A meta event, kept in its file form: 0xFF, type, the data length as a variable-length
 * quantity, then the data. E.g. end of track is FF 2F 00.
 */
public class MetaMessage extends MidiMessage
{
	/**
	 * Starts as a type 0 event without data until setMessage is called.
	 */
	public MetaMessage()
	{
		super(new byte[] {(byte) 0xFF, 0, 0});
	}

	/**
	 * Type 0..127; the first nLength bytes of abData are taken.
	 */
	public void setMessage(int nType, byte[] abData, int nLength) throws InvalidMidiDataException
	{
		if (nType < 0 || nType > 127)
		{
			throw new InvalidMidiDataException("meta type out of range: " + nType);
		}
		if (nLength < 0 || nLength > abData.length)
		{
			throw new InvalidMidiDataException("length out of range: " + nLength);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		out.write(nType);
		// Length in 7-bit groups, most significant first, every group but the last with bit 7 set.
		for (int nShift = 21; nShift > 0; nShift -= 7)
		{
			if ((nLength >> nShift) != 0)
			{
				out.write(((nLength >> nShift) & 0x7F) | 0x80);
			}
		}
		out.write(nLength & 0x7F);
		out.write(abData, 0, nLength);
		data = out.toByteArray();
	}

	public int getType()
	{
		return data[1] & 0xFF;
	}
}

/*** MetaMessage.java ***/
