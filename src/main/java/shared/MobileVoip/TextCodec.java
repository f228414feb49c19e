package shared.MobileVoip;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text codec for MobileSettings: turns cipher output into text that can be stored as a
 * preference value, and back.
 */
class TextCodec
{
	static String encode(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	static byte[] decode(String text) throws IOException
	{
		try
		{
			return Base64.decode(text, Base64.NO_WRAP);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Bad Base64 text", e);
		}
	}
}
