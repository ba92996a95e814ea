package org.tritonus.javax.sound.midi;

import java.util.ArrayList;

/**
 * The tracks of a piece and its timing. Only PPQ timing is known: the resolution is ticks per
 * quarter note.
 */
public class Sequence
{
	public static final float PPQ = 0.0f;

	private float m_fDivisionType;
	private int m_nResolution;
	private ArrayList<Track> m_tracks = new ArrayList<Track>();

	public Sequence(float fDivisionType, int nResolution) throws InvalidMidiDataException
	{
		if (fDivisionType != PPQ)
		{
			throw new InvalidMidiDataException("unsupported division type: " + fDivisionType);
		}
		m_fDivisionType = fDivisionType;
		m_nResolution = nResolution;
	}

	public Track createTrack()
	{
		Track track = new Track();
		m_tracks.add(track);
		return track;
	}

	public Track[] getTracks()
	{
		return m_tracks.toArray(new Track[m_tracks.size()]);
	}

	/**
	 * The tick of the last event of the longest track.
	 */
	public long getTickLength()
	{
		long lLength = 0;
		for (Track track : m_tracks)
		{
			lLength = Math.max(lLength, track.ticks());
		}
		return lLength;
	}

	public float getDivisionType()
	{
		return m_fDivisionType;
	}

	public int getResolution()
	{
		return m_nResolution;
	}
}

/*** Sequence.java ***/
