package de.talnolor.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a packed (gzip) server reply.
 */
public class ResponseDecoder
{
	/**
	 * Returns the unpacked bytes; throws if the data is not packed, so the caller keeps the bytes as given.
	 */
	public static byte[] decode(byte[] data) throws Exception
	{
		// The GZIP constructor reads the header, so data that is not packed fails here already.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 at the end of the data, which ends the loop.
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
		// Empty packed content gives an empty array.
		return out.toByteArray();
	}
}
