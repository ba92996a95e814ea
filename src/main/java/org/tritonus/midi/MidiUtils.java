/*
 * Packs and splits 14-bit values as two 7-bit bytes: get14bitValue(1, 2) gives 1 | 2<<7 = 257.
 */
package org.tritonus.midi;

public class MidiUtils
{
	public static int get14bitValue(int nLSB, int nMSB)
	{
		return (nLSB & 0x7F) | ((nMSB & 0x7F) << 7);
	}

	public static int get14bitMSB(int nValue)
	{
		return (nValue >> 7) & 0x7F;
	}

	public static int get14bitLSB(int nValue)
	{
		return nValue & 0x7F;
	}
}

/*** MidiUtils.java ***/
