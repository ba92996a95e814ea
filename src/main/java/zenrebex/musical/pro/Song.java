/*
 * Turns a MIDI file into a zipped song file and reads it back. MidiFile loads the sequence and
 * measures its pace in ticks per millisecond against the media player's duration. It takes one
 * line of notes from the first track with note events, then writes for each note a self-contained
 * MIDI slice running from that note's start to the next note's start, all concatenated into one
 * entry. Each Note records the byte range of its slice, and the Song holding those notes is
 * serialized as a second entry after them; fromSongFile extracts the MIDI entry to disk and
 * deserializes the Song.
 */
package zenrebex.musical.pro;

import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.tritonus.javax.sound.midi.InvalidMidiDataException;
import org.tritonus.javax.sound.midi.MetaMessage;
import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.MidiMessage;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;

import zenrebex.musical.pro.audio.MidiMessageHelper;

public class Song implements Serializable
{
	private static final long serialVersionUID = 5827247761205147960L;
	/**
	 * Copy buffer size used when extracting the MIDI entry.
	 */
	private static final int BUFFER = 2048;
	/**
	 * Converted to ticks with ticksPerMillisecond: at 0.96 ticks per millisecond this pads each
	 * slice by 960 ticks.
	 */
	private static final int MILLISECONDS_MIDI_DECAY = 1000;
	private ArrayList<Note> notes;
	/**
	 * Ticks of the source sequence per millisecond of playing time, e.g. a tick length of 96000
	 * over a duration of 100000 ms gives 0.96.
	 */
	private double ticksPerMillisecond;

	public Song(ArrayList<Note> notes, double ticksPerMillisecond)
	{
		this.notes = notes;
		this.ticksPerMillisecond = ticksPerMillisecond;
	}

	public ArrayList<Note> getNotes()
	{
		return notes;
	}

	public double getTicksPerMillisecond()
	{
		return ticksPerMillisecond;
	}

	/**
	 * One-use worker: getSequence, called by writeSongFile, fills sequence and
	 * ticksPerMillisecond, and processSequence fills notes and mainTrack, which the later methods
	 * read.
	 */
	private static class MidiFile
	{
		/**
		 * First track in which a note-on or note-off appears; only its notes become Note objects,
		 * and it stays null until one is found.
		 */
		Track mainTrack;
		ArrayList<Note> notes;
		Sequence sequence;
		String path;
		double ticksPerMillisecond;

		public MidiFile(String path)
		{

			this.path = path;
		}

		/**
		 * Standard MIDI file type: 1 for several tracks, 0 for one; slices keep the source's track
		 * count, so this matches them too.
		 */
		private int getFileType()
		{
			if (sequence.getTracks().length > 1) {
				return 1;
			}
			return 0;
		}

		private Sequence getSequence()
		{
			try {
				sequence = MidiSystem.getSequence(new File(path));
				ticksPerMillisecond = (double)sequence.getTickLength() / (double)getDuration();
				// A file the media player can't play has no duration (-1), and one with no ticks
				// has no pace (0 or NaN): no song is made of either.
				if (!(ticksPerMillisecond > 0)) {
					sequence = null;
				}
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return this.sequence;
		}

		/**
		 * Builds a one-note-at-a-time list: a note starts at a note-on at a new tick and ends at
		 * the next such note-on, at its own note-off, or at the track's end; a note-on at the
		 * current note's tick is ignored, so of a chord only the first key is kept. Example: on 60
		 * at 0, on 64 at 480, off 64 at 960 gives 60 over [0,480) and 64 over [480,960), each
		 * note's nextTick being the next one's start.
		 */
		private void processSequence()
		{
			int velocity = 0;
			int channel = 0;
			int note = 0;
			
			notes = new ArrayList<Note>();
			// Its nextTick is set to the first real note's start when that note is added, so its
			// slice covers the lead-in.
			notes.add(new Note(999, 0, 0)); // leading silence
			long currentNoteStartTick = -1;
			int currentNoteKey = -1;

			for (Track track : sequence.getTracks())
			{
				for (int i = 0; i < track.size(); ++i)
				{
					MidiEvent event = track.get(i);
					MidiMessage message = event.getMessage();

					if (message instanceof ShortMessage)
					{
						ShortMessage sMessage = (ShortMessage) message;
						int command = sMessage.getCommand();
						long tick = event.getTick();

						if (command == ShortMessage.NOTE_ON || command == ShortMessage.NOTE_OFF) {
							velocity = sMessage.getData2();
							channel = sMessage.getChannel();
							note = sMessage.getData1();
							if (mainTrack == null) {
								mainTrack = track;
							}
						}
		
						// Velocity 0 means note-off; the message is rewritten in place, so slice
						// later sees it as a note-off too.
						if (command == ShortMessage.NOTE_ON && velocity == 0) {
							try {
								sMessage.setMessage(ShortMessage.NOTE_OFF, channel, note, velocity);
								command = ShortMessage.NOTE_OFF;
							} catch (InvalidMidiDataException e) {
							}
						}
						
						if (mainTrack == track)
						{
							if (command == ShortMessage.NOTE_ON && tick != currentNoteStartTick)
							{
								if (currentNoteKey != -1) {
									if (notes.size() > 0) {
										notes.get(notes.size() - 1).setNextTick(currentNoteStartTick);
									}
									notes.add(new Note(currentNoteKey % 1024, currentNoteStartTick, tick));
								}
								// Channel times 1024 keeps the same key on different channels
								// apart; key % 1024 gives the note number back, since note numbers
								// stay below 128.
								currentNoteKey = note + channel * 1024;
								currentNoteStartTick = tick;
							}
							else if (command == ShortMessage.NOTE_OFF && currentNoteKey == note + channel * 1024)
							{
								if (notes.size() > 0) {
									notes.get(notes.size() - 1).setNextTick(currentNoteStartTick);
								}
								notes.add(new Note(currentNoteKey % 1024, currentNoteStartTick, tick));
								currentNoteKey = -1;
							}
						}
					}
				}
				// A note still held at the track's end is closed at the track's last tick.
				if (currentNoteKey != -1)
				{
					if (notes.size() > 0) {
						notes.get(notes.size() - 1).setNextTick(currentNoteStartTick);
					}
					notes.add(new Note(currentNoteKey % 1024, currentNoteStartTick, track.ticks()));
					currentNoteKey = -1;
				}
				// After each track the newest note's nextTick is the sequence end, so the last
				// slice runs to the very end.
				if (notes.size() > 0) {
					notes.get(notes.size() - 1).setNextTick(sequence.getTickLength());
				}
			}
		}

		/**
		 * Builds a sequence of the events in [start, end), shifted so start becomes tick 0, with
		 * one result track per source track. Every note-off at or after start is copied, including
		 * those for notes begun earlier, and other short messages before start are placed at tick
		 * 0 so the slice keeps the settings in force at start.
		 */
		private Sequence slice(long start, long end)
		{
			Sequence resultSequence;
			try {
				resultSequence = new Sequence(sequence.getDivisionType(), sequence.getResolution());
			} catch (InvalidMidiDataException e) {
				// If the empty sequence can't be made, the whole unsliced sequence is returned.
				return sequence;
			}

			for (Track track : sequence.getTracks())
			{
				Track resultTrack = resultSequence.createTrack();
				HashSet<Integer> notesOn = new HashSet<Integer>();

				for (int i = 0; i < track.size(); ++i)
				{
					MidiEvent event = track.get(i);
					long tick = event.getTick();
					// Past end, reading stops only once each note begun in the slice has been
					// released.
					if (tick >= end && notesOn.isEmpty())
						break;

					MidiMessage message = event.getMessage();
					if (message instanceof ShortMessage)
					{
						ShortMessage shortMessage = (ShortMessage)message;
						int command = shortMessage.getCommand();

						if (command == ShortMessage.NOTE_ON)
						{
							if (tick >= start && tick < end) {
								notesOn.add(shortMessage.getChannel() * 1024 + shortMessage.getData1());
								resultTrack.add(new MidiEvent(message, tick - start));
							}
						}
						else if (command == ShortMessage.NOTE_OFF)
						{
							if (tick >= start) {
								notesOn.remove(shortMessage.getChannel() * 1024 + shortMessage.getData1());
								resultTrack.add(new MidiEvent(message, tick - start));
							}
						}
						else if (tick >= start && tick < end) {
							resultTrack.add(new MidiEvent(message, tick - start));
						}
						else if (tick < end) {
							resultTrack.add(new MidiEvent(message, 0));
						}
					}
					else {
						// Meta and system-exclusive events are copied at any tick reached, those
						// before start at tick 0.
						resultTrack.add(new MidiEvent(message, Math.max(0, tick - start)));
					}
				}
				try
				{
					// A marker (meta type 0x2F) is added only if the last copied event isn't
					// already one.
					if (resultTrack.size() > 0) {
						MidiEvent lastEvent = resultTrack.get(resultTrack.size() - 1);

						if (lastEvent == null
							|| !(lastEvent.getMessage() instanceof MetaMessage)
							|| ((MetaMessage)lastEvent.getMessage()).getType() != 0x2F) {

							// End of track is padded by the MIDI decay time
							resultTrack.add(new MidiEvent(MidiMessageHelper.endOfTrack(), Math.max(end - start, resultTrack.ticks()) + (long)(ticksPerMillisecond*MILLISECONDS_MIDI_DECAY)));
						}
					}
					else {
						// An empty track still ends at the slice length end - start.
						resultTrack.add(new MidiEvent(MidiMessageHelper.endOfTrack(), end - start));
					}
				}
				catch (InvalidMidiDataException e)
				{
					e.printStackTrace();
				}
			}
			return resultSequence;
		}

		/**
		 * Writes each note's slice, from its start to its nextTick, as a full MIDI file one after
		 * another into output and stores on the note its byte offset and length; slices of 120 and
		 * 80 bytes get offsets 0 and 120. The listener gets 1 to n out of n, one call per slice.
		 */
		private void writeCombinedMidi(OutputStream output, ProgressListener progressListener) throws IOException
		{
			try {
				long offset = 0;
				int i = 0;
				for (Note n : notes)
				{
					int bytesWritten = MidiSystem.write(slice(n.startTick, n.nextTick), getFileType(), output);
					n.setFile(offset, bytesWritten);
					offset += bytesWritten;
					progressListener.updateProgress(++i, notes.size()); 
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A slice that is not written leaves no song behind it.
				throw e;
			}
		}
		
        /**
         * Playing time in milliseconds, or -1 if the player can't open or prepare the file; the
         * player is released on both paths.
         */
        private int getDuration()
        {
        	MediaPlayer player = new MediaPlayer();
            try {
                    player.setDataSource(this.path);
                    player.prepare();
                    return player.getDuration();
            } catch (Exception e) {
                    // do nothing, just return -1
            } finally {
                    player.release();
            }
            return -1;
    }

		public void writeSongFile(String filePath, ProgressListener progressListener)
		{
			// processSequence() and slice() need the sequence loaded here first; a file that can't
			// be read makes no song.
			if (getSequence() == null) {
				return;
			}
			processSequence();

			// Entry order matters: fromSongFile copies the first entry as the MIDI and
			// deserializes the second, and the notes' byte ranges are set only while the MIDI
			// entry is written, so the Song is serialized after it.
			try (FileOutputStream dest = new FileOutputStream(filePath);
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest)))
			{
				out.setMethod(ZipOutputStream.DEFLATED);

				// Create midi outputstream and add to output outputstream
				ZipEntry entry = new ZipEntry("audio.mid");
				out.putNextEntry(entry);
				writeCombinedMidi(out, progressListener);

				// Serialize song and add to output outputstream
				entry = new ZipEntry("song.ser");
				out.putNextEntry(entry);
				ObjectOutputStream objectOut = new ObjectOutputStream(out);
				objectOut.writeObject(new Song(notes, ticksPerMillisecond));

				// Clean up
				objectOut.flush();
				out.finish();
				objectOut.close();
				out.close();
				dest.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// A partial file would be taken for a whole song.
				new File(filePath).delete();
			}
		}
	}

	public static class Note implements Serializable
	{
		private static final long serialVersionUID = -1752795807570036620L;
		/**
		 * endTick is where the note stops sounding, nextTick where the next note starts and its
		 * slice ends, and fileOffset with fileLength the byte range of its slice in the MIDI
		 * entry.
		 */
		private long startTick, endTick, nextTick, fileOffset, fileLength;
		private int note;

		public Note(int note, long startTick, long endTick)
		{
			this.startTick = startTick;
			this.endTick = endTick;
			this.note = note;

			// If the note is below or above our piano range it
			// is moved into the lowest or highest octaves
			// of the piano.
			// NB: They will not be beyond the piano, since
			// we remove the octave part in key
			if(this.note != 999){
				// Example: 12 becomes 12 % 12 + 24 = 24 and 120 becomes 0 + 96 = 96; 999 marks
				// silence and is kept as it is.
				if (this.note < 21) {
					this.note = note % 12 + 24;
				} else if (this.note > 108) {
					this.note = note % 12 + 96;
				}
			}
		}

		void setNextTick(long next)
		{
			this.nextTick = next;
		}

		void setFile(long offset, long length)
		{
			this.fileOffset = offset;
			this.fileLength = length;
		}

		public long getLength()
		{
			// Sounding length only; the gap up to nextTick is not counted.
			return endTick - startTick;
		}

		public long getStartTick()
		{
			return startTick;
		}

		public long getEndTick()
		{
			return endTick;
		}

		public long getNextTick()
		{
			return nextTick;
		}

		public long getFileOffset()
		{
			return fileOffset;
		}

		public long getFileLength()
		{
			return fileLength;
		}

		public int getNote()
		{
			return note;
		}
	}

	/**
	 * Writes nothing if the MIDI can't be read or has no measurable duration, and deletes the
	 * output file on a write error.
	 */
	public static void createSongFile(String midiFilePath, String outputFilePath, ProgressListener progressListener)
	{
		new MidiFile(midiFilePath).writeSongFile(outputFilePath, progressListener);
	}

	/**
	 * Copies the first zip entry to destinationPath/audio.mid whatever its name, then reads the
	 * Song from the next entry; returns null on any read or class error.
	 */
	public static Song fromSongFile(String songFilePath, String destinationPath)
	{
		Song song = null;

		try (FileInputStream fis = new FileInputStream(songFilePath);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			// write the files to the disk
			FileOutputStream fos = new FileOutputStream(destinationPath + "/audio.mid");
			BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER)) {

			zis.getNextEntry();
			byte data[] = new byte[BUFFER];
			int count;
			while ((count = zis.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
			fos.close();

			zis.getNextEntry();

			ObjectInputStream objectIn = new ObjectInputStream(zis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Any class but Song, Note and ArrayList stops reading with
					// InvalidClassException, an IOException, so the method returns null.
					String name = desc.getName();
					if (!name.equals(Song.class.getName())
						&& !name.equals(Note.class.getName())
						&& !name.equals(ArrayList.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in song file");
					}
					return super.resolveClass(desc);
				}
			};
			song = (Song) objectIn.readObject();
			objectIn.close();
			zis.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return song;
	}
	
	/**
	 * Called after each note's slice is written, with its 1-based index and the note count.
	 */
	public interface ProgressListener {
		public void updateProgress(int index, int count);
	}
}
