package org.tritonus.javax.sound.midi;

/**
 * What the header of a MIDI file tells: its type (0 or 1), division type and resolution, and its
 * length in bytes (-1 when unknown).
 */
public class MidiFileFormat
{
	private int m_nType;
	private float m_fDivisionType;
	private int m_nResolution;
	private int m_nByteLength;

	public MidiFileFormat(int nType, float fDivisionType, int nResolution, int nByteLength)
	{
		m_nType = nType;
		m_fDivisionType = fDivisionType;
		m_nResolution = nResolution;
		m_nByteLength = nByteLength;
	}

	public int getType()
	{
		return m_nType;
	}

	public float getDivisionType()
	{
		return m_fDivisionType;
	}

	public int getResolution()
	{
		return m_nResolution;
	}

	public int getByteLength()
	{
		return m_nByteLength;
	}
}

/*** MidiFileFormat.java ***/
