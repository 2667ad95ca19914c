/*
 * Stand-in: a replacement of JBoss Serialization 4.2.2's ObjectInputStreamProxy for Java 17.
 *
 * JBoss Serialization hands this stream to a class's own readObject. Since Java 9 some JDK classes
 * (HashMap, HashSet, Hashtable, ...) read their fields with readFields() although their writeObject
 * writes them with defaultWriteObject(). The original readFields() only reads fields written with
 * putFields(), so those classes could not be read back at all. For the classes in
 * DEFAULT_WRITTEN, readFields() here reads the default fields into the object and answers from
 * them; everything else behaves as in the original. This class comes before the JBoss jars on
 * every class path of the project.
 */
package org.jboss.serial.persister;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jboss.serial.classmetamodel.ClassMetaDataSlot;
import org.jboss.serial.objectmetamodel.FieldsContainer;
import org.jboss.serial.objectmetamodel.ObjectSubstitutionInterface;

public class ObjectInputStreamProxy extends ObjectInputStream
{
	/** JDK classes whose writeObject uses defaultWriteObject() and whose readObject uses readFields(). */
	private static final Set<String> DEFAULT_WRITTEN = new HashSet<String>(Arrays.asList("java.util.HashMap", "java.util.HashSet",
			"java.util.Hashtable", "java.util.IdentityHashMap", "java.net.URL", "java.math.BigDecimal", "java.io.File"));

	Object currentObj;
	ClassMetaDataSlot currentMetaClass;
	ObjectSubstitutionInterface currentSubstitution;
	short[] fieldsKey;
	ObjectInput input;

	public ObjectInputStreamProxy(ObjectInput input, short[] fieldsKey, Object currentObj, ClassMetaDataSlot currentMetaClass,
			ObjectSubstitutionInterface currentSubstitution) throws IOException
	{
		super();
		this.input = input;
		this.fieldsKey = fieldsKey;
		this.currentObj = currentObj;
		this.currentMetaClass = currentMetaClass;
		this.currentSubstitution = currentSubstitution;
	}

	protected Object readObjectOverride() throws IOException, ClassNotFoundException
	{
		return input.readObject();
	}

	public Object readUnshared() throws IOException, ClassNotFoundException
	{
		return readObjectOverride();
	}

	public void defaultReadObject() throws IOException, ClassNotFoundException
	{
		RegularObjectPersister.readSlotWithFields(fieldsKey, currentMetaClass, input, currentObj);
	}

	public GetField readFields() throws IOException, ClassNotFoundException
	{
		final Class<?> slotClass = currentMetaClass.getSlotClass();
		if (slotClass == null || !DEFAULT_WRITTEN.contains(slotClass.getName()))
		{
			FieldsContainer container = new FieldsContainer(currentMetaClass);
			container.readMyself(this);
			return container.createGet();
		}
		defaultReadObject();
		return new GetField()
		{
			private Field field(String name)
			{
				try
				{
					Field field = slotClass.getDeclaredField(name);
					if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
						return null;
					field.setAccessible(true);
					return field;
				}
				catch (Exception ex)
				{
					return null;
				}
			}

			private Object value(String name, Object defaultValue)
			{
				Field field = field(name);
				try
				{
					return field == null ? defaultValue : field.get(currentObj);
				}
				catch (IllegalAccessException ex)
				{
					return defaultValue;
				}
			}

			public ObjectStreamClass getObjectStreamClass()
			{
				return ObjectStreamClass.lookup(slotClass);
			}

			// An unknown, static or transient name counts as defaulted, and the get methods below
			// return the caller's default for it, where ObjectInputStream.GetField throws
			// IllegalArgumentException.
			public boolean defaulted(String name)
			{
				return field(name) == null;
			}

			public boolean get(String name, boolean val)
			{
				return (Boolean) value(name, val);
			}

			public byte get(String name, byte val)
			{
				return (Byte) value(name, val);
			}

			public char get(String name, char val)
			{
				return (Character) value(name, val);
			}

			public short get(String name, short val)
			{
				return (Short) value(name, val);
			}

			public int get(String name, int val)
			{
				return (Integer) value(name, val);
			}

			public long get(String name, long val)
			{
				return (Long) value(name, val);
			}

			public float get(String name, float val)
			{
				return (Float) value(name, val);
			}

			public double get(String name, double val)
			{
				return (Double) value(name, val);
			}

			public Object get(String name, Object val)
			{
				return value(name, val);
			}
		};
	}

	/**
	 * Callbacks are dropped and never run, unlike ObjectInputStream, which calls them once the
	 * whole object graph is read.
	 */
	public void registerValidation(ObjectInputValidation obj, int prio) throws NotActiveException, InvalidObjectException
	{
	}

	protected void readStreamHeader() throws IOException, StreamCorruptedException
	{
	}

	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
	{
		return null;
	}

	public int read() throws IOException
	{
		return input.read();
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		return input.read(buf, off, len);
	}

	/**
	 * Always 1, however much input remains, unlike ObjectInputStream, which gives the number of
	 * bytes readable without blocking.
	 */
	public int available() throws IOException
	{
		return 1;
	}

	/**
	 * Leaves input open, unlike ObjectInputStream, whose close closes the stream beneath it.
	 */
	public void close() throws IOException
	{
	}

	public boolean readBoolean() throws IOException
	{
		return input.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return input.readByte();
	}

	public int readUnsignedByte() throws IOException
	{
		return input.readUnsignedByte();
	}

	public char readChar() throws IOException
	{
		return input.readChar();
	}

	public short readShort() throws IOException
	{
		return input.readShort();
	}

	public int readUnsignedShort() throws IOException
	{
		return input.readUnsignedShort();
	}

	public int readInt() throws IOException
	{
		return input.readInt();
	}

	public long readLong() throws IOException
	{
		return input.readLong();
	}

	public float readFloat() throws IOException
	{
		return input.readFloat();
	}

	public double readDouble() throws IOException
	{
		return input.readDouble();
	}

	public void readFully(byte[] buf) throws IOException
	{
		input.readFully(buf);
	}

	public void readFully(byte[] buf, int off, int len) throws IOException
	{
		input.readFully(buf, off, len);
	}

	public int skipBytes(int len) throws IOException
	{
		return input.skipBytes(len);
	}

	@SuppressWarnings("deprecation")
	public String readLine() throws IOException
	{
		return input.readLine();
	}

	public String readUTF() throws IOException
	{
		return input.readUTF();
	}

	public int read(byte[] buf) throws IOException
	{
		return input.read(buf);
	}

	public long skip(long n) throws IOException
	{
		return input.skip(n);
	}
}
