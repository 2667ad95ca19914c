/*
 * Thin static wrappers over Log4j: the Object overload takes the logger from the source's runtime
 * class, and the Class overloads take it from the class given.
 */
package com.braritro.framework.logger.session;

import org.apache.log4j.Logger;

/**
 * Log4j helpers. Messages of a source object go to the logger named after its class.
 */
public class LogUtil
{
	public static void error(Logger logger, String message, Throwable t)
	{
		logger.error(message, t);
	}

	public static void error(Object source, String message)
	{
		Logger.getLogger(source.getClass()).error(message);
	}

	/**
	 * Lets a caller skip building an expensive debug message when DEBUG is off for that class's
	 * logger.
	 */
	public static boolean isDebugEnabled(Class<?> source)
	{
		return Logger.getLogger(source).isDebugEnabled();
	}

	public static void debug(Class<?> source, String message)
	{
		Logger.getLogger(source).debug(message);
	}
}
