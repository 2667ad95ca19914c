/*
 * Deep-copies objects and turns them into and back from byte arrays using Java object
 * serialization. copyObject sends a value through the private JBoss serialization pair, and the
 * public objectToByteArray and byteArrayToObject do the same work with the JDK ObjectOutputStream
 * and ObjectInputStream. Each converter closes its object stream and then, in a nested finally,
 * its byte stream, so the byte stream is closed even if the first close throws.
 */
package com.braritro.framework.client.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jboss.serial.io.JBossObjectInputStream;
import org.jboss.serial.io.JBossObjectOutputStream;

public class CopyObjectUtil
{
	@SuppressWarnings({ "unchecked"})
	public static <E> E copyObject(E original) throws IOException, ClassNotFoundException
	{
		// A null original stays null through both steps. Otherwise every object reachable from it
		// is written and read back, so the result is a new graph of the same type.
		return (E)jb_byteArrayToObject(jb_objectToByteArray(original));
	}


	private static byte[] jb_objectToByteArray (Object object) throws IOException
	{
		if(object == null) return null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JBossObjectOutputStream oos = null;

		try
		{
			oos = new JBossObjectOutputStream(baos);
			oos.writeObject(object);
			// The flush pushes buffered object data into baos before toByteArray; without it the
			// returned array could be short.
			oos.flush();
			return baos.toByteArray();
		}
		finally
		{
			try
			{
				if (oos != null) oos.close();
			}
			finally
			{
				baos.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <E> E jb_byteArrayToObject (byte[] byteBuffer) throws IOException, ClassNotFoundException
	{
		if(byteBuffer == null) return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer);
		JBossObjectInputStream ois = null;

		try
		{
			ois = new JBossObjectInputStream(bais);
			return (E) ois.readObject();
		}
		finally
		{
			try
			{
				if (ois != null) ois.close();
			}
			finally
			{
				bais.close();
			}
		}
	}


	/**
	 * Uses standard JDK serialization; a graph holding a non-Serializable object fails here with
	 * an IOException.
	 */
	public static byte[] objectToByteArray (Object object) throws IOException
	{
		if(object == null) return null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;

		try
		{
			oos = new ObjectOutputStream (baos);
			oos.writeObject(object);
			oos.flush();
			return baos.toByteArray();
		}
		finally
		{
			try
			{
				if (oos != null) oos.close();
			}
			finally
			{
				baos.close();
			}
		}
	}

	public static Object byteArrayToObject (byte[] byteBuffer) throws IOException, ClassNotFoundException
	{
		// A null buffer gives null. Otherwise only the first object written to the buffer is read.
		if(byteBuffer == null) return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer);
		ObjectInputStream ois = null;

		try
		{
			ois = new ObjectInputStream (bais);
			return ois.readObject();
		}
		finally
		{
			try
			{
				if (ois != null) ois.close();
			}
			finally
			{
				bais.close();
			}
		}
	}

}
