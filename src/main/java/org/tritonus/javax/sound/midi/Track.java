package org.tritonus.javax.sound.midi;

import java.util.ArrayList;

/**
 * The events of one track, in tick order. Sequence.createTrack makes them. Methods lock the
 * track, so a reader holding the same lock sees no change mid-read.
 */
public class Track
{
	private ArrayList<MidiEvent> m_events = new ArrayList<MidiEvent>();

	Track()
	{
	}

	/**
	 * Goes after every event at the same or an earlier tick, so events at one tick keep the order
	 * they were added in.
	 */
	public synchronized boolean add(MidiEvent event)
	{
		int nIndex = m_events.size();
		while (nIndex > 0 && m_events.get(nIndex - 1).getTick() > event.getTick())
		{
			nIndex--;
		}
		m_events.add(nIndex, event);
		return true;
	}

	public synchronized MidiEvent get(int nIndex)
	{
		return m_events.get(nIndex);
	}

	public synchronized int size()
	{
		return m_events.size();
	}

	/**
	 * The tick of the last event, 0 for an empty track.
	 */
	public synchronized long ticks()
	{
		return m_events.isEmpty() ? 0 : m_events.get(m_events.size() - 1).getTick();
	}
}

/*** Track.java ***/
