/*
 * Reads a raw deflate stream as if it were GZIP. The constructor hands the superclass a fixed
 * ten-byte header to parse, and setInputStream then swaps in the real source, so later reads
 * inflate data that carries no header of its own.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

/**
 * Helper GZIP input stream wrapper
 * Just design so GZip can be used without 
 * header data preceding data
 */
class CompressedInputStream extends GZIPInputStream
{
	/**
	 * Set input stream
	 * @param in
	 * to store in the abstract base class
	 */
	void setInputStream(InputStream in)
	{
		// Replaces the field that inflating reads use. Call it before reading, or reads hit the
		// already exhausted header stream.
		this.in = in;
	}
	
	public CompressedInputStream() throws IOException
	{
		super(new ByteArrayInputStream(header));
	}

	private static final byte[] header = { (byte) GZIP_MAGIC, // Magic number
																// (short)
			(byte) (GZIP_MAGIC >> 8), // Magic number (short)
			Deflater.DEFLATED, // Compression method (CM)
			0, // Flags (FLG)
			0, // Modification time MTIME (int)
			0, // Modification time MTIME (int)
			0, // Modification time MTIME (int)
			0, // Modification time MTIME (int)
			0, // Extra flags (XFLG)
			0 // Operating system (OS)
	};
}
