/*
 * Parses a Standard MIDI File from a stream into either a MidiFileFormat (header only) or a whole
 * Sequence. The File and URL overloads wrap a buffered stream, delegate to the InputStream
 * overload and close the stream in finally. readHeader checks and returns the header fields,
 * getSequence then reads each chunk whole and hands MTrk chunks to readTrack, which turns delta
 * times into absolute ticks and adds each event to a fresh Track. An EOFException from any
 * DataInputStream read inside the stream overloads becomes InvalidMidiDataException.
 */
package org.tritonus.midi.file;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.tritonus.javax.sound.midi.InvalidMidiDataException;
import org.tritonus.javax.sound.midi.MetaMessage;
import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.MidiFileFormat;
import org.tritonus.javax.sound.midi.MidiMessage;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;
import org.tritonus.javax.sound.midi.spi.MidiFileReader;

/**
 * Reads Standard MIDI Files of type 0 (one track) and type 1 (several tracks) with PPQ division.
 * A file is an "MThd" header chunk and "MTrk" track chunks; chunks of other kinds are skipped.
 * Each event is a variable-length delta time and a message; a data byte where a status byte is
 * due repeats the previous channel status (running status), which meta and sysex events cancel.
 * A file that breaks these rules or ends early raises InvalidMidiDataException.
 */
public class StandardMidiFileReader extends MidiFileReader
{
	private static final int MTHD = 0x4D546864;
	private static final int MTRK = 0x4D54726B;

	public MidiFileFormat getMidiFileFormat(File file) throws InvalidMidiDataException, IOException
	{
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		try
		{
			MidiFileFormat format = getMidiFileFormat(inputStream);
			// The stream overload reports -1 for the length, so the format is rebuilt with the
			// file's size in bytes.
			return new MidiFileFormat(format.getType(), format.getDivisionType(), format.getResolution(), (int) file.length());
		}
		finally
		{
			inputStream.close();
		}
	}

	/**
	 * The byte length is unknown (-1) for a stream.
	 */
	public MidiFileFormat getMidiFileFormat(InputStream inputStream) throws InvalidMidiDataException, IOException
	{
		try
		{
			int[] anHeader = readHeader(new DataInputStream(inputStream));
			// Division type is PPQ because readHeader rejects SMPTE division; the header's track
			// count (anHeader[1]) is not part of the format.
			return new MidiFileFormat(anHeader[0], Sequence.PPQ, anHeader[2], -1);
		}
		catch (EOFException e)
		{
			throw new InvalidMidiDataException("MIDI file ends early");
		}
	}

	public MidiFileFormat getMidiFileFormat(URL url) throws InvalidMidiDataException, IOException
	{
		InputStream inputStream = new BufferedInputStream(url.openStream());
		try
		{
			return getMidiFileFormat(inputStream);
		}
		finally
		{
			inputStream.close();
		}
	}

	public Sequence getSequence(File file) throws InvalidMidiDataException, IOException
	{
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		try
		{
			return getSequence(inputStream);
		}
		finally
		{
			inputStream.close();
		}
	}

	public Sequence getSequence(InputStream inputStream) throws InvalidMidiDataException, IOException
	{
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try
		{
			int[] anHeader = readHeader(dataInputStream);
			Sequence sequence = new Sequence(Sequence.PPQ, anHeader[2]);
			int nTracks = 0;
			// Only MTrk chunks count toward the header's track count; other chunks are read and
			// dropped. A count of 0 gives an empty sequence, and a stream that ends first raises
			// EOFException here.
			while (nTracks < anHeader[1])
			{
				int nChunkType = dataInputStream.readInt();
				// Reading the chunk whole keeps the outer stream on the next chunk even if
				// readTrack stops early, and lets readTrack use available() as the bytes left in
				// this chunk.
				byte[] abChunk = new byte[readChunkLength(dataInputStream)];
				dataInputStream.readFully(abChunk);
				if (nChunkType == MTRK)
				{
					readTrack(new DataInputStream(new ByteArrayInputStream(abChunk)), sequence.createTrack());
					nTracks++;
				}
			}
			return sequence;
		}
		catch (EOFException e)
		{
			throw new InvalidMidiDataException("MIDI file ends early");
		}
	}

	public Sequence getSequence(URL url) throws InvalidMidiDataException, IOException
	{
		InputStream inputStream = new BufferedInputStream(url.openStream());
		try
		{
			return getSequence(inputStream);
		}
		finally
		{
			inputStream.close();
		}
	}

	/**
	 * Returns type, track count and resolution (ticks per quarter note).
	 */
	private static int[] readHeader(DataInputStream in) throws InvalidMidiDataException, IOException
	{
		// The first four bytes, read as a big-endian int, must equal MTHD.
		if (in.readInt() != MTHD)
		{
			throw new InvalidMidiDataException("not a Standard MIDI File");
		}
		int nLength = readChunkLength(in);
		if (nLength < 6)
		{
			throw new InvalidMidiDataException("header chunk too short: " + nLength);
		}
		int nType = in.readUnsignedShort();
		int nTracks = in.readUnsignedShort();
		int nDivision = in.readUnsignedShort();
		// Header bytes beyond the six fields are skipped, e.g. a length of 8 skips 2, so the next
		// read starts at the first track chunk.
		in.readFully(new byte[nLength - 6]);
		if (nType > 1)
		{
			throw new InvalidMidiDataException("unsupported MIDI file type: " + nType);
		}
		if (nType == 0 && nTracks != 1)
		{
			throw new InvalidMidiDataException("type 0 file with " + nTracks + " tracks");
		}
		// A clear top bit means ticks per quarter note, e.g. 0x01E0 is 480.
		if ((nDivision & 0x8000) != 0)
		{
			throw new InvalidMidiDataException("SMPTE division is not supported");
		}
		return new int[] {nType, nTracks, nDivision};
	}

	private static int readChunkLength(DataInputStream in) throws InvalidMidiDataException, IOException
	{
		int nLength = in.readInt();
		// readInt is signed, so a length of 2^31 or more reads as negative and is rejected before
		// any array is made.
		if (nLength < 0)
		{
			throw new InvalidMidiDataException("chunk length out of range");
		}
		return nLength;
	}

	private static void readTrack(DataInputStream in, Track track) throws InvalidMidiDataException, IOException
	{
		long lTick = 0;
		int nRunningStatus = -1;
		// On a ByteArrayInputStream, available() is the exact number of bytes left, so the loop
		// ends at the chunk's end; an event cut off by that end raises EOFException.
		while (in.available() > 0)
		{
			// Delta times accumulate into absolute ticks, e.g. deltas 0, 96, 96 give ticks 0, 96,
			// 192.
			lTick += readVariableLengthQuantity(in);
			int nStatus = in.readUnsignedByte();
			MidiMessage message;
			if (nStatus == 0xFF)
			{
				int nType = in.readUnsignedByte();
				byte[] abData = readData(in);
				MetaMessage metaMessage = new MetaMessage();
				// setMessage rejects types above 127, so such a meta event raises
				// InvalidMidiDataException.
				metaMessage.setMessage(nType, abData, abData.length);
				message = metaMessage;
				nRunningStatus = -1;
			}
			else if (nStatus == 0xF0 || nStatus == 0xF7)
			{
				// Sysex, kept as its status byte followed by its data.
				byte[] abData = readData(in);
				byte[] abMessage = new byte[abData.length + 1];
				abMessage[0] = (byte) nStatus;
				System.arraycopy(abData, 0, abMessage, 1, abData.length);
				// MidiMessage is abstract, so an empty anonymous subclass holds the sysex bytes as
				// they are.
				message = new MidiMessage(abMessage) {};
				nRunningStatus = -1;
			}
			else
			{
				int nData1;
				if (nStatus < 0x80)
				{
					// E.g. 90 3C 40 followed by 00 3E 40 yields a second note on, 0x3E taking the
					// place of the status byte as data1.
					if (nRunningStatus == -1)
					{
						throw new InvalidMidiDataException("data byte without a status at tick " + lTick);
					}
					nData1 = nStatus;
					nStatus = nRunningStatus;
				}
				else if (nStatus < 0xF0)
				{
					// Only channel statuses 0x80..0xEF set running status.
					nRunningStatus = nStatus;
					nData1 = in.readUnsignedByte();
				}
				else
				{
					throw new InvalidMidiDataException("status byte not allowed in a file: " + nStatus);
				}
				int nCommand = nStatus & 0xF0;
				// Program change and channel pressure have a single data byte, so nothing more is
				// read; ShortMessage drops the 0 passed as data2.
				int nData2 = (nCommand == 0xC0 || nCommand == 0xD0) ? 0 : in.readUnsignedByte();
				ShortMessage shortMessage = new ShortMessage();
				// setMessage checks both data bytes, so a data byte with bit 7 set raises
				// InvalidMidiDataException.
				shortMessage.setMessage(nCommand, nStatus & 0x0F, nData1, nData2);
				message = shortMessage;
			}
			track.add(new MidiEvent(message, lTick));
		}
	}

	/**
	 * A length as a variable-length quantity, then that many bytes.
	 */
	private static byte[] readData(DataInputStream in) throws InvalidMidiDataException, IOException
	{
		byte[] abData = new byte[readVariableLengthQuantity(in)];
		in.readFully(abData);
		return abData;
	}

	/**
	 * 7 bits a byte, most significant first; bit 7 set on every byte but the last. At most 4
	 * bytes, e.g. 81 48 is 200.
	 */
	private static int readVariableLengthQuantity(DataInputStream in) throws InvalidMidiDataException, IOException
	{
		int nValue = 0;
		for (int i = 0; i < 4; i++)
		{
			int nByte = in.readUnsignedByte();
			// E.g. 83 60: 0x83 gives 3 and continues, then 0x60 gives 3 * 128 + 96 = 480.
			nValue = (nValue << 7) | (nByte & 0x7F);
			if ((nByte & 0x80) == 0)
			{
				return nValue;
			}
		}
		// Four bytes all had bit 7 set, so the value would need more than 28 bits.
		throw new InvalidMidiDataException("variable-length quantity longer than 4 bytes");
	}
}

/*** StandardMidiFileReader.java ***/
