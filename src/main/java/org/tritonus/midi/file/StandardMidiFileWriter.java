package org.tritonus.midi.file;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tritonus.javax.sound.midi.MetaMessage;
import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.MidiMessage;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;
import org.tritonus.javax.sound.midi.spi.MidiFileWriter;

/**
 * Writes Standard MIDI Files of type 0 (exactly one track) or type 1, PPQ division: an "MThd"
 * header chunk, then one "MTrk" chunk a track whose events are variable-length delta times and
 * messages. Every channel message carries its own status byte; meta events go out in their file
 * form, sysex as status, data length and data.
 */
public class StandardMidiFileWriter extends MidiFileWriter
{
	private static final int MTHD = 0x4D546864;
	private static final int MTRK = 0x4D54726B;

	public int[] getMidiFileTypes()
	{
		return new int[] {0, 1};
	}

	public int[] getMidiFileTypes(Sequence sequence)
	{
		if (sequence.getTracks().length == 1)
		{
			return new int[] {0, 1};
		}
		return new int[] {1};
	}

	public int write(Sequence in, int fileType, File out) throws IOException
	{
		OutputStream outputStream = new FileOutputStream(out);
		try
		{
			return write(in, fileType, outputStream);
		}
		finally
		{
			outputStream.close();
		}
	}

	/**
	 * Returns the number of bytes written and leaves the stream open.
	 */
	public int write(Sequence in, int fileType, OutputStream out) throws IOException
	{
		Track[] tracks = in.getTracks();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(file);
		dataOutputStream.writeInt(MTHD);
		dataOutputStream.writeInt(6);
		dataOutputStream.writeShort(fileType);
		dataOutputStream.writeShort(tracks.length);
		dataOutputStream.writeShort(in.getResolution());
		for (Track track : tracks)
		{
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			long lLastTick = 0;
			for (int i = 0; i < track.size(); i++)
			{
				MidiEvent event = track.get(i);
				writeVariableLengthQuantity(chunk, event.getTick() - lLastTick);
				lLastTick = event.getTick();
				MidiMessage message = event.getMessage();
				byte[] abMessage = message.getMessage();
				if (message instanceof ShortMessage || message instanceof MetaMessage)
				{
					chunk.write(abMessage);
				}
				else
				{
					chunk.write(abMessage[0]);
					writeVariableLengthQuantity(chunk, abMessage.length - 1);
					chunk.write(abMessage, 1, abMessage.length - 1);
				}
			}
			dataOutputStream.writeInt(MTRK);
			dataOutputStream.writeInt(chunk.size());
			chunk.writeTo(dataOutputStream);
		}
		dataOutputStream.flush();
		file.writeTo(out);
		return file.size();
	}

	/**
	 * 7 bits a byte, most significant first; bit 7 set on every byte but the last.
	 */
	private static void writeVariableLengthQuantity(OutputStream out, long lValue) throws IOException
	{
		for (int nShift = 21; nShift > 0; nShift -= 7)
		{
			if ((lValue >> nShift) != 0)
			{
				out.write((int) ((lValue >> nShift) & 0x7F) | 0x80);
			}
		}
		out.write((int) (lValue & 0x7F));
	}
}

/*** StandardMidiFileWriter.java ***/
