package org.tritonus;

import org.tritonus.javax.sound.midi.spi.MidiFileReader;
import org.tritonus.javax.sound.midi.spi.MidiFileWriter;
import org.tritonus.midi.TMidiConfig;
import org.tritonus.midi.file.StandardMidiFileReader;
import org.tritonus.midi.file.StandardMidiFileWriter;

/**
 * Loading this class runs the static block once per class loader, which registers one reader and
 * one writer.
 */
public class TInit
{

    /*
      Registers the standard MIDI file reader and writer
      when this class is loaded.
    */
    static
    {
	MidiFileReader reader
	    = new StandardMidiFileReader();
	TMidiConfig.addMidiFileReader(reader);
	MidiFileWriter writer
	    = new StandardMidiFileWriter();
	TMidiConfig.addMidiFileWriter(writer);
    }
}

/*** TInit.java ***/
