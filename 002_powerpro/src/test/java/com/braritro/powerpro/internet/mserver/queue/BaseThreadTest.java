/*
 * Checks BaseThread's framing. A writer sends payload bytes with two flags, and a reader turns
 * each frame back into an object or a string and skips stray bytes before a frame. checkForMore
 * reports the sender's flag. Reading fails with IOException on a closed peer, a non-packet class
 * or a bad length. The End helper builds either side from a socket or from in-memory streams.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import junit.framework.TestCase;

import org.jboss.serial.io.JBossObjectOutputStream;

public class BaseThreadTest extends TestCase
{
	/**
	 * Only the name is passed; streams are attached by setters, so the same class serves as reader
	 * and writer.
	 */
	static class End extends BaseThread
	{
		End()
		{
			super("end");
		}

		End(Socket socket) throws Exception
		{
			super("end");
			setInputStream(socket.getInputStream());
			setOutputStream(socket.getOutputStream());
		}
	}

	static byte[] serialize(Object value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JBossObjectOutputStream out = new JBossObjectOutputStream(bytes);
		out.writeObject(value);
		out.close();
		return bytes.toByteArray();
	}

	public void testObjectsAndStringsCrossASocket() throws Exception
	{
		// Port 0 lets the system pick a free port; the client connects before accept runs because
		// the connection waits in the backlog.
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort()); Socket accepted = server.accept())
		{
			End writer = new End(client);
			End reader = new End(accepted);
			HashMap<String, Long> object = new HashMap<String, Long>();
			object.put("lease", 42L);

			// Raw bytes ahead of the first frame, which the reader must skip to find the frame.
			client.getOutputStream().write(new byte[] { 1, 2, 3 });
			// The third argument true sets the "more" flag, which checkForMore reports after this
			// frame is read.
			writer.writeObject(serialize(object), false, true);
			// The second argument true marks the bytes as text, which readObject returns as a
			// String instead of deserializing.
			writer.writeObject("hello".getBytes("utf-8"), true, false);

			assertEquals(object, reader.readObject());
			assertTrue(reader.checkForMore());
			assertEquals("hello", reader.readObject());
			assertFalse(reader.checkForMore());

			// Once the peer has closed, readObject must throw IOException; it does not return
			// null.
			client.close();
			try
			{
				reader.readObject();
				fail();
			}
			catch (java.io.IOException ex)
			{
			}
		}
	}

	/** A frame as writeObject sends it, read back by another end. */
	private static Object sendAndRead(byte[] payload, int length) throws Exception
	{
		// Frames the payload in memory, then overwrites the four bytes at offset 34 with the given
		// length, so lengths that disagree with the payload can be fed to the reader.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		End writer = new End();
		writer.setOutputStream(frame);
		writer.writeObject(payload, false, false);
		byte[] bytes = frame.toByteArray();
		System.arraycopy(BaseThread.intToByte(length), 0, bytes, 34, 4);
		End reader = new End();
		reader.setInputStream(new ByteArrayInputStream(bytes));
		return reader.readObject();
	}

	public void testOnlyPacketsAreRead() throws Exception
	{
		// A File serializes fine, but it is not a type the reader accepts, so reading it must
		// fail.
		byte[] file = serialize(new File("/tmp"));
		try
		{
			fail("read " + sendAndRead(file, file.length));
		}
		catch (IOException ex)
		{
		}
		// A serialized null is accepted and read back as null.
		byte[] nothing = serialize(null);
		assertNull(sendAndRead(nothing, nothing.length));
		// A negative length and Integer.MAX_VALUE are both refused with IOException.
		for (int length : new int[] { -1, Integer.MAX_VALUE })
		{
			try
			{
				sendAndRead(nothing, length);
				fail();
			}
			catch (IOException ex)
			{
			}
		}
	}

	public void testLengthsAreBigEndian()
	{
		// intToByte writes the most significant byte first: 0x01000002 ends with byte 2 at index
		// 3.
		assertEquals(0x01020304, BaseThread.byteToInt(BaseThread.intToByte(0x01020304)));
		assertEquals(2, BaseThread.intToByte(0x0100_0002)[3]);
		// 300000 is 0x0493E0, so this round trip covers a value spanning three bytes.
		assertEquals(300000, BaseThread.byteToInt(BaseThread.intToByte(300000)));
	}
}
