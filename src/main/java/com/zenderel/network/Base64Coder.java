package com.zenderel.network;

import android.util.Base64;

/** A Base64 encoder, used to send images inside XML requests... */
public class Base64Coder
{
	/** Encodes a byte array into Base64 format, without line breaks... */
	public static char[] encode(byte[] in)
	{
		// NO_WRAP keeps the output on one line for the XML. 3 bytes become 4 characters.
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}
}
