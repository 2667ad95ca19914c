/*
 * Resolves a display name written as "@class:id" by calling the named class's static
 * getString(String) through reflection with the id. Any other name, including null, is returned
 * unchanged.
 */
package com.braritro.framework.client.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MessagesHelper
{

	public static String getDisplayName(final String name) throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{

		if (name != null && name.startsWith("@"))
		{
			final String[] nameRef = name.substring(1).split(":");
			final String messageClass = nameRef[0];
			// A name without ':' throws ArrayIndexOutOfBoundsException here.
			final String messageId = nameRef[1];

			final Class<?> clazz = Class.forName(messageClass);
			final Method method = clazz.getMethod("getString", new Class[] { String.class });

			return method.invoke(clazz, new Object[] { messageId }).toString();
		}
		else
			return name;
	}

}
