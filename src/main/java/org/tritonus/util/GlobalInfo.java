/*
 * Exposes fixed vendor and version strings as static constants, so every call returns the same
 * values without setup.
 */
package org.tritonus.util;

public class GlobalInfo
{

	private static final String	VENDOR	= "Tritonus is free software. See http://tritonus.sourceforge.net/";

	public static String getVendor()
	{
		return VENDOR;
	}

	private static final String VERSION = "0.3.0";

	public static String getVersion()
	{
		return VERSION;
	}
}

/*** GlobalInfo.java ***/
