/*
 * Works out the lookup name of a home by reflection and asks the EJB context to look it up.
 */
package com.braritro.framework.util;

import javax.ejb.EJBContext;

public class IdBasedEntityHelper
{
	/**
	 * Looks the home up in the bean's environment under the name its JNDI constant gives, or else
	 * under its simple name without the "Home" ending.
	 */
	public static Object getHome(Class<?> homeType, EJBContext context) throws Exception
	{
		String jndi;
		try
		{
			// getField finds only public fields, inherited ones included; get(null) requires the
			// field to be static.
			jndi = (String) homeType.getField("JNDI").get(null);
		}
		catch (NoSuchFieldException ex)
		{
			// For example, OrderLocalHome and OrderHome both give Order; a name without either
			// ending is left as it is.
			jndi = homeType.getSimpleName().replaceFirst("(Local)?Home$", "");
		}
		return context.lookup(jndi);
	}
}
