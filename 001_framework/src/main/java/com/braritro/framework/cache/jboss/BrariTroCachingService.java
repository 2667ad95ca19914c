/*
 * Looks the caching MBean up on the located JBoss MBean server by a fixed object name. A null
 * result tells the caller the service is absent. DTOLoaderTest expects a loader's caching support
 * to follow whether an MBean is registered under this name.
 */
package com.braritro.framework.cache.jboss;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.mx.util.MBeanServerLocator;

/**
 * The server's DTO caching service, an MBean of the JBoss MBean server.
 */
public class BrariTroCachingService
{
	/**
	 * Any MBean registered under this name counts as present, which is why DTOLoaderTest can
	 * register an empty one.
	 */
	public static final String OBJECT_NAME = "braritro:service=BrariTroCachingService";

	/**
	 * @return the service's MBean description, or null when the service is not deployed
	 */
	public static MBeanInfo getBrariTroCachingService() throws MalformedObjectNameException, IntrospectionException, ReflectionException
	{
		MBeanServer server = MBeanServerLocator.locateJBoss();
		try
		{
			return server.getMBeanInfo(new ObjectName(OBJECT_NAME));
		}
		catch (InstanceNotFoundException ex)
		{
			// Absence is reported as null instead of an exception; the other JMX failures still
			// propagate to the caller.
			return null;
		}
	}
}
