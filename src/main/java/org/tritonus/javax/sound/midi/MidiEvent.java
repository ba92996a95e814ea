package org.tritonus.javax.sound.midi;

/**
 * A message at a tick of its track.
 */
public class MidiEvent
{
	private MidiMessage m_message;
	private long m_lTick;

	public MidiEvent(MidiMessage message, long lTick)
	{
		m_message = message;
		m_lTick = lTick;
	}

	public MidiMessage getMessage()
	{
		return m_message;
	}

	public long getTick()
	{
		return m_lTick;
	}
}

/*** MidiEvent.java ***/
