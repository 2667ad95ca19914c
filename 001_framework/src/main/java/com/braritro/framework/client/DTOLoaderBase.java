/*
 * Gives access to the DTO loader in use. getLoader returns a thread-bound loader when one is set;
 * otherwise it asks the factory installed through setLoaderFactory, and it returns null until a
 * factory exists. Subclasses supply lookups of single objects and of key sets, and caching support
 * depends on whether a BrariTroCachingService can be found.
 */
package com.braritro.framework.client;

import com.braritro.framework.cache.jboss.BrariTroCachingService;
import com.braritro.framework.client.exception.DTOFindException;

import java.util.Map;
import java.util.Set;

import javax.management.IntrospectionException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public abstract class DTOLoaderBase
{

    private static ThreadLocal<DTOLoaderBase> threadVar = new ThreadLocal<DTOLoaderBase>();
    private static DTOLoaderFactory loaderFactory;

    public synchronized static DTOLoaderBase getLoader()
    {
        if (loaderFactory == null)
        {
            return null;
        }
        // The thread-bound loader takes precedence; without one, each call asks the factory.
        if (threadVar.get() == null)
        {
            return loaderFactory.getLoader();

        }
        else
        {
            return threadVar.get();
        }
    }

    public static void setLoaderFactory(DTOLoaderFactory factory)
    {
        loaderFactory = factory;
    }

    protected DTOLoaderBase()
    {
    }

    public abstract void release();

    public static void clear()
    {
        if (loaderFactory == null)
        {
            return;
        }
        // Releases the factory's loader only when a factory is installed and no thread-bound
        // loader is set.
        if (threadVar.get() == null)
        {
            loaderFactory.releaseLoader();
        }
    }

    public abstract <T> T findByPrimaryKey(Class<T> cacheClass, Number pk) throws DTOFindException;

    public abstract <T> Map<Number, T> findSetOfObjects(Class<T> cacheClass, Number[] pks) throws DTOFindException;

    boolean checkForCacheService() throws NullPointerException, MalformedObjectNameException, ReflectionException, IntrospectionException, Exception
    {
        if (BrariTroCachingService.getBrariTroCachingService() == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean supportsCaching()
    {
        // Any exception from the check, including failing to reach the service, counts as no
        // caching.
        try
        {
            return checkForCacheService();
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    public void registerLoader(Class type, DTOLoader loader)
    {
        // The base class rejects registration with an Error, so a loader that DTOCacheOperation
        // registers with has to override this.
        throw new Error("Unsupported");
    }

    public void scheduleForLoad(Class<?> type, Set<? extends Number> pks, Number pk)
            throws DTOFindException
    {
        // Forwards to the current loader unless this object is that loader, in which case nothing
        // happens; this stops the call from recursing into itself.
        if (this != getLoader())
        {
            getLoader().scheduleForLoad(type, pks, pk);
        }
    }
}
