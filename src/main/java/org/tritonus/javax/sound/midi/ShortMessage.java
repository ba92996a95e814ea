package org.tritonus.javax.sound.midi;

/**
 * A channel message: command and channel share the status byte, followed by one or two data
 * bytes.
 */
public class ShortMessage extends MidiMessage
{
	public static final int NOTE_OFF = 0x80;
	public static final int NOTE_ON = 0x90;
	public static final int PROGRAM_CHANGE = 0xC0;

	/**
	 * Starts as a note on (channel 0, key 64, velocity 127) until setMessage is called.
	 */
	public ShortMessage()
	{
		super(new byte[] {(byte) NOTE_ON, 64, 127});
	}

	/**
	 * Command 0x80..0xE0 (low nibble clear), channel 0..15, data 0..127. Program change and
	 * channel pressure (0xD0) carry one data byte, so data2 is dropped and the message is 2 bytes
	 * long.
	 */
	public void setMessage(int nCommand, int nChannel, int nData1, int nData2) throws InvalidMidiDataException
	{
		if (nCommand < 0x80 || nCommand > 0xE0 || (nCommand & 0x0F) != 0)
		{
			throw new InvalidMidiDataException("command out of range: " + nCommand);
		}
		if (nChannel < 0 || nChannel > 15)
		{
			throw new InvalidMidiDataException("channel out of range: " + nChannel);
		}
		if (nData1 < 0 || nData1 > 127 || nData2 < 0 || nData2 > 127)
		{
			throw new InvalidMidiDataException("data byte out of range: " + nData1 + ", " + nData2);
		}
		if (nCommand == PROGRAM_CHANGE || nCommand == 0xD0)
		{
			data = new byte[] {(byte) (nCommand | nChannel), (byte) nData1};
		}
		else
		{
			data = new byte[] {(byte) (nCommand | nChannel), (byte) nData1, (byte) nData2};
		}
	}

	public int getCommand()
	{
		return data[0] & 0xF0;
	}

	public int getChannel()
	{
		return data[0] & 0x0F;
	}

	public int getData1()
	{
		return data[1] & 0xFF;
	}

	/**
	 * 0 for the 2-byte messages.
	 */
	public int getData2()
	{
		return data.length > 2 ? data[2] & 0xFF : 0;
	}
}

/*** ShortMessage.java ***/
