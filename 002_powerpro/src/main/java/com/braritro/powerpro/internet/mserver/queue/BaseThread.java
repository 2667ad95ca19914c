/*
 * Frames byte payloads on a socket's stream pair and reads them back. writeObject sends the sync
 * marker twice with separator bytes, then a big-endian length, a string flag, the payload and a
 * more flag. readObject consumes the same layout up to the payload and leaves the trailing flag
 * for checkForMore. Payloads flagged as strings are decoded as UTF-8; the others are deserialized
 * with JBoss serialization through a class loader that admits only packet classes. A null input
 * makes reads return null or false, and a null output makes writes do nothing.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.serial.io.JBossObjectInputStream;

/**
 * Simple class that supports different message types - serialized objects,
 * strings, ...
 */
public class BaseThread extends Thread
{

	private static final Logger logger =
			Logger.getLogger(BaseThread.class.getName());
	
	/**
	 * Sixteen-value sync sequence written before each frame; catchMarker scans the input for it to
	 * regain alignment after stray bytes.
	 */
	private static final int MARKER[] =
	{
			0x99, 0x44, 0x22, 0xFF, 0x33, 0xA6, 0x95, 0x23, 0x45,
			0xF2, 0xAB, 0x95, 0xA2, 0xED, 0x59, 0xA1 };

	/**
	 * Socket input stream to get data from 
	 * @param in
	 */
	public void setInputStream(InputStream in)
	{
		this.inputStream = in;
	}

	/**
	 * Socket output stream to send data from 
	 * @param out
	 */
	public void setOutputStream(OutputStream out)
	{
		this.outputStream = out;
	}

	/**
	 * Thread name parameter.
	 * 
	 * @param name
	 */
	public BaseThread(String name)
	{
		super(name);
	}

	/**
	 * Fill buffer with data during given time
	 * 
	 * @param buf
	 * buffer to fill
	 * @param timeout
	 * time to fill
	 * @return
	 * true if successfully filled
	 * @throws IOException
	 */
	private boolean fillBuffer(byte[] buf, long timeout) throws IOException
	{
		// The deadline runs from the last read that returned data, not from the start, so a slow
		// but steady sender is not cut off. It is checked only between reads, so a read that
		// blocks is not interrupted by it.
		int count = 0;
		long time = System.currentTimeMillis();

		while (count < buf.length && (System.currentTimeMillis() - time) < timeout)
		{
			int val = inputStream.read(buf, count, buf.length - count);

			// Every call asks for at least one byte, so a result of zero or less is treated as end
			// of stream.
			if (val <= 0)
				throw new IOException("Socket is closed");

			count += val;
			time = System.currentTimeMillis();
		}

		if (count != buf.length)
		{
			System.out.println(count + ":" + buf.length);
			return false;
		}
		return true;
	}

	/**
	 * Return true if there is next chunk
	 * 
	 * @return
	 * true if there is next chunk to be received
	 * @throws IOException
	 * I/O error occurred
	 */
	protected boolean checkForMore() throws IOException
	{
		if (inputStream == null)
			return false;
		// Consumes the single trailing byte of a frame written by writeObject: 1 means another
		// chunk follows, any other value ends the sequence, and end of stream is an error.
		int val = inputStream.read();
		if (val < 0)
			throw new IOException("Socket is closed");

		return val == 1;
	}

	protected Object readObject() throws IOException
	{
		if (inputStream == null)
			return null;

		boolean isString = false;

		// Skips everything up to and including the second marker and its separator, leaving the
		// stream at the length field.
		if (!catchMarker())
			return null;

		byte buf[] = new byte[4];
		boolean filled = fillBuffer(buf, TEN_SECONDS);

		if (!filled)
		{
			logger.log(Level.SEVERE, "Unable to read packet length");
			return null;
		}

		// Example: length bytes 00 00 01 04 give 260, so a 260-byte payload is read next.
		int len = byteToInt(buf);

		// A length that no packet has means the stream is out of step or the peer is not one
		if (len < 0 || len > MAX_PACKET_LENGTH)
			throw new IOException("Invalid packet length " + len);
		buf = new byte[len];
		// The string flag sits between the length and the payload, matching the order used by
		// writeObject.
		isString = inputStream.read() == 1;
		filled = fillBuffer(buf, TEN_SECONDS);

		if (!filled)
		{
			System.out.println("Invalid read");
			return null;
		}
		
		if (!isString)
		{
			
			long start = System.currentTimeMillis();

			// Deserialize the object.
			try
			{
				InputStream in = new ByteArrayInputStream(buf);
				// Class lookups during decoding go through PACKET_CLASSES, so a payload naming a
				// class outside the admitted packages cannot be resolved.
				JBossObjectInputStream jin = new JBossObjectInputStream(in, PACKET_CLASSES);

				Object o = null;
				try
				{
					o = jin.readObject();
				}
				catch (ClassNotFoundException cnf)
				{
					// An unresolvable class is logged, and the method then returns null instead of
					// throwing.
					logger.log(Level.SEVERE, cnf.getMessage(), cnf);
				}
				finally
				{
					// Closed in finally so that the stream is released whether or not decoding
					// succeeds.
					jin.close();
				}
				return o;
			}
			finally
			{
				// Runs in the outer finally, so the decode time is logged even when decoding
				// throws.
				logger.log(Level.FINE, String
						.format("Total time to decode %1$d bytes: %2$dms(%3$s)", buf.length,
								(System.currentTimeMillis() - start),
								Thread.currentThread().getName()));
			}
		}
			// String payloads are decoded as UTF-8, the charset that writeObject documents for its
			// string flag.
			return new String(buf, "utf-8");
	}

	private String getLast16Bytes(byte[] buf)
	{
		StringBuilder builder = new StringBuilder();
		int start = buf.length > 16 ? buf.length - 16 : 0;

		for (int i = start; i < buf.length; i++)
		{
			builder.append(String.format("%1$x", buf[i]));
			builder.append(", ");
		}

		return builder.toString();
	}

	private boolean catchMarker() throws IOException
	{
		// Markers are read until one is followed by a number of 2 or more
		int val = 0;
		// The writer sends MARKER, 1, MARKER, 2. After the first marker the separator is 1, so the
		// loop goes round again, and only a marker followed by 2 or more ends it.
		while (val < 2)
		{

			int buf[] = new int[MARKER.length];

			int invalidValue = 0;
			// Fills a sixteen-value window. Each mismatch below slides the window by one value,
			// dropping the oldest and reading one more, until it equals MARKER.
			for (int m = 0; m < buf.length; m++)
			{
				buf[m] = inputStream.read();

				if (buf[m] < 0)
					throw new IOException("Socket is closed");
			}

			ArrayList<String> invalid = new ArrayList<String>();
			while (!Arrays.equals(MARKER, buf))
			{
				// Dropped values are counted and recorded only for the log message below.
				invalidValue++;
				invalid.add(String.format("%1$x", buf[0]));
				for (int y = 0; y < MARKER.length - 1; y++)
				{
					buf[y] = buf[y + 1];
				}

				buf[MARKER.length - 1] = inputStream.read();

				if (buf[MARKER.length - 1] < 0)
					throw new IOException("Socket is closed");
			}

			if (invalidValue > 0)
			{
				System.out.println("Invalid bytes: " + invalidValue);
				StringBuilder builder = new StringBuilder();
				for (String bt : invalid)
				{
					builder.append(bt);
					builder.append(", ");
				}
				System.out.println("Invalid bytes: " + builder.toString());
				
				logger.log(Level.SEVERE, "Invalid marker. " + invalidValue
						+ " has been ignored.");
			}

			// Reads the separator after the marker; values below 2, including end of stream,
			// repeat the search.
			val = inputStream.read();
		}

		return true;
	}

	/**
	 * Convert byte array to integer (Big endian)
	 * 
	 * @param len
	 * @return
	 */
	public static int byteToInt(byte[] len)
	{
		// Masks each byte to 0..255 before shifting, so sign extension of negative bytes cannot
		// set higher bits; {0,0,1,4} gives 260.
		return (len[3] & 0xFF) | (len[2] & 0xFF) << 8 | (len[1] & 0xFF) << 16
				| (len[0] & 0xFF) << 24;
	}

	/**
	 * Convert integer to byte array (Big endian)
	 * 
	 * @param len
	 * @return
	 */
	public static byte[] intToByte(int len)
	{
		byte[] array = new byte[4];

		// Inverse of byteToInt: 260 becomes {0,0,1,4}.
		array[0] = (byte) ((len >> 24) & 255);
		array[1] = (byte) ((len >> 16) & 255);
		array[2] = (byte) ((len >> 8) & 255);
		array[3] = (byte) (len & 255);

		return array;
	}

	/**
	 * Write data into output stream
	 * 
	 * @param os
	 * bytes to send
	 * @param isString
	 * true if the bytes hold a UTF-8 string
	 * @param more
	 * true if there are more chunks coming
	 * @throws IOException
	 * I/O error occurred
	 * @throws InterruptedException 
	 */
	public void writeObject(byte[] os, boolean isString, boolean more)
			throws IOException, InterruptedException
	{

		// If output stream is not defined or nothing
		// needs to be sent
		if (outputStream == null || os == null)
			return;

		byte[] len = intToByte(os.length);

		// Holds the output stream's lock for the whole frame, so frames written from different
		// threads never interleave.
		synchronized (outputStream)
		{
				// catchMarker needs these two marker copies, with separators 1 and 2, before it
				// accepts a frame.
				writeBuffer(MARKER);
				outputStream.write(1);
				writeBuffer(MARKER);
				outputStream.write(2);
				outputStream.write(len);
				outputStream.write(isString ? 1 : 0);
				outputStream.write(os);
				// Trailing flag consumed by checkForMore on the reading side.
				outputStream.write(more ? 1 : 0);
		}

	}

	private void writeBuffer(int[] arr) throws IOException
	{
		for (int i = 0; i < arr.length; i++)
			outputStream.write(arr[i]);
	}

	/**
	 * Resolves only the classes that packets are made of: this product's own, and the boxed values,
	 * strings and collections of java.lang, java.util and java.math. A packet holding any other
	 * class is refused with an IOException.
	 */
	private static final ClassLoader PACKET_CLASSES = new ClassLoader(BaseThread.class.getClassLoader())
	{
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			// The package is everything before the last dot, or empty when there is none. For
			// example java.util.ArrayList passes as java.util, but
			// java.util.concurrent.ConcurrentHashMap is refused because its package is
			// java.util.concurrent. Names starting with com.braritro. pass at any depth.
			String packageName = name.substring(0, Math.max(0, name.lastIndexOf('.')));
			if (!name.startsWith("com.braritro.") && !packageName.equals("java.lang")
					&& !packageName.equals("java.util") && !packageName.equals("java.math"))
				throw new ClassNotFoundException("Not a packet class: " + name);
			return super.loadClass(name, resolve);
		}
	};

	/** 64 MB, above any packet that is sent */
	private static final int MAX_PACKET_LENGTH = 64 * 1024 * 1024;
	/**
	 * Longest gap between successful reads that fillBuffer allows.
	 */
	private static final long TEN_SECONDS = 1000 * 10;
	private static final int ONE_MINUTE = 1000 * 60;
	private InputStream inputStream;
	private OutputStream outputStream;

}
