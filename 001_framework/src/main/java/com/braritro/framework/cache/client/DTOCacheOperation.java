/*
 * Keeps a per-class cache of NumberIdDTO objects that is filled in the background.
 * finalizeInitialization registers the operation with the current loader and calls fillCache.
 * fillCache submits a CacheLoadTask to a static three-thread pool, and that task calls the
 * subclass's loadCache and registers each result under its numeric id. The static read helpers
 * first block in waitForCacheLoaded until the class's task has finished, then fetch each object by
 * key through the current DTOLoaderBase loader. The cacheTask future is the state both sides
 * share: null means loading has not started, not done means running, and done means loaded, failed
 * or cancelled.
 */
package com.braritro.framework.cache.client;

import com.braritro.framework.client.DTOLoader;
import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.annotation.FrameworkItem;
import com.braritro.framework.client.base.NumberIdDTO;
import com.braritro.framework.client.cache.ObjectFinderCriterion;
import com.braritro.framework.client.exception.BrariTroException;
import com.braritro.framework.client.exception.DTOFindException;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@FrameworkItem(name = "", description = "Cache object access operation")
public abstract class DTOCacheOperation<T extends NumberIdDTO, PK extends Number> extends CacheOperation<T, PK> implements DTOLoader<T, PK>
{

    private static final Logger LOGGER = Logger.getLogger(DTOCacheOperation.class);
    /**
     * Budget in milliseconds (600000 ms is ten minutes) for waitForCacheLoaded: polling for the
     * operation and for its task uses it up 10 ms at a time, and whatever is left is passed to the
     * task's get.
     */
    private static final long CacheLoadTIMEOUT = 600000;


    protected DTOCacheOperation(Class<T> cacheClass, int timeOut)
    {
        super(cacheClass, timeOut);
    }

    protected DTOCacheOperation(Class<T> cacheClass)
    {
        super(cacheClass, -1);
    }

    /**
     * Runs on a pool thread inside CacheLoadTask. Each object is keyed by its getNumberId value,
     * so how two objects with the same id are handled is decided by registerObject.
     */
    protected void putCollectionIntoCache(Collection<T> objects)
    {
        for (Iterator<T> it = objects.iterator(); it.hasNext();)
        {
            T dto = it.next();
            registerObject(dto, dto.getNumberId());
        }


    }

    /**
     * Only the first call starts a load: once fillCache has set cacheTask, later calls do nothing
     * until clean resets it to null. The operation is registered with the loader before the task
     * is submitted.
     */
    public void finalizeInitialization(int initializeState)
    {
        if (cacheTask == null)
        {
            DTOLoaderBase.getLoader().registerLoader(cacheClass, this);
            try
            {
                fillCache();
            }
            catch (BrariTroException ex)
            {


            }
        }
    }

    @Override
    public void clean()
    {
        super.clean();
        if (cacheTask != null)
        {
            // A task that is still running is cancelled with interruption. Resetting cacheTask to
            // null lets a later finalizeInitialization submit a fresh load.
            if (!cacheTask.isDone())
            {
                cacheTask.cancel(true);
            }
            cacheTask = null;
        }
        // The pool is static and shared by every cache class, so shutting it down here also stops
        // queued or running loads of other classes. The next fillCache makes a new pool through
        // getCacheLoadService.
        if (cacheLoadService != null)
        {
            cacheLoadService.shutdownNow();
            cacheLoadService = null;
        }
    }

    /**
     * Subclasses read every object of the class here, on a pool thread. A null result leaves the
     * cache empty without error, while a thrown exception is kept in cacheTask and rethrown to
     * readers through get.
     */
    protected abstract Collection<T> loadCache() throws Exception;

    /**
     * Returns false at design time, when no operation appears for the class within the budget,
     * when the first wait is interrupted, or when no task is submitted in time. It returns true
     * once the task is done, and throws if the load failed. Each pass of the first loop takes 10
     * ms off the budget, so after three passes 599970 ms remain for the second phase.
     */
    protected static boolean waitForCacheLoaded(Class cacheClass) throws Throwable
    {
        if (java.beans.Beans.isDesignTime())
        {
            return false;
        }
        long loadTimeOut = CacheLoadTIMEOUT;
        DTOCacheOperation cacheOperation = getDTOCacheOperation(cacheClass);


        try
        {
            while ((cacheOperation == null) && (loadTimeOut > 0))
            {
                cacheOperation = getDTOCacheOperation(cacheClass);
                Thread.sleep(10);
                loadTimeOut -= 10;
            }


            if (cacheOperation == null)
            {
                return false;
            }
        }
        catch (InterruptedException ex)
        {
            return false;
        }


        while (!cacheLoaded(cacheClass))
        {

            // While the task runs, get blocks for up to the remaining budget. A TimeoutException
            // or ExecutionException from it leaves this method as a Throwable.
            if (cacheLoading(cacheClass))
            {
                cacheOperation.cacheTask.get(loadTimeOut, TimeUnit.MILLISECONDS);
            }
            else
            {
                // The load task is not made yet
                if (loadTimeOut <= 0)
                {
                    return false;
                }
                Thread.sleep(10);
                loadTimeOut -= 10;
            }

        }
        // A load that failed is reported to every caller
        cacheOperation.cacheTask.get();

        return true;

    }

    /**
     * Returns null until CacheOperation reports the class as initialized, which is what lets
     * waitForCacheLoaded poll for it.
     */
    private static <T extends NumberIdDTO> DTOCacheOperation getDTOCacheOperation(Class<T> cacheClass)
    {


        if (initialized(cacheClass))
        {
            return (DTOCacheOperation) getCacheOperation(cacheClass);
        }
        return null;
    }

    /**
     * True only when a task exists and isDone, which also holds for a task that failed or was
     * cancelled. Any exception while checking is logged and read as not loaded.
     */
    protected static <T extends NumberIdDTO> boolean cacheLoaded(Class<T> cacheClass)
    {
        if (initialized(cacheClass) && getDTOCacheOperation(cacheClass) != null)
        {
            try
            {
                return getDTOCacheOperation(cacheClass).cacheTask != null && getDTOCacheOperation(cacheClass).cacheTask.isDone();
            }
            catch (Throwable ex)
            {
                LOGGER.error(String.format("Error while executing cacheLoaded for cache class %1$s!", cacheClass.getSimpleName()), ex);
                return false;
            }
        }
        return false;
    }


    /**
     * True only between submission and completion; false before fillCache and after the task ends.
     */
    protected static <T extends NumberIdDTO> boolean cacheLoading(Class<T> cacheClass)
    {
        if (initialized(cacheClass))
        {
            DTOCacheOperation operation = getDTOCacheOperation(cacheClass);
            return operation.cacheTask != null && !operation.cacheTask.isDone();
        }
        return false;

    }
    private static ExecutorService cacheLoadService = null;
    /**
     * Future of this operation's current load. It is null before fillCache and after clean, and
     * the static helpers read it to tell loading apart from loaded.
     */
    Future cacheTask;

    class CacheLoadTask implements Callable
    {

        public Object call() throws Exception
        {
            try
            {
                Collection<T> collection = loadCache();
                if (collection != null)
                {
                    putCollectionIntoCache(collection);
                }
            }
            catch (Exception ex)
            {
                // The trace is printed and the exception rethrown so that the future holds it and
                // every waiting reader's get sees the failure.
                ex.printStackTrace();
                throw ex;
            }
            return null;
        }
    }

    protected static <T> List<T> getAllElements(Class<T> cacheClass) throws DTOFindException
    {
        return getElements(cacheClass, getPkSet(cacheClass));
    }

    /**
     * Looks each key up through the current loader, in the set's iteration order. The list is
     * empty when the wait returns false, and any failure, including a failed load, is wrapped in
     * DTOFindException.
     */
    protected static <T> List<T> getElements(Class<T> cacheClass, Set pk) throws DTOFindException
    {
        List<T> result = new ArrayList<T>();
        try
        {
            if (waitForCacheLoaded(cacheClass))
            {
                for (Iterator it = pk.iterator(); it.hasNext();)
                {
                    result.add(DTOLoaderBase.getLoader().findByPrimaryKey(cacheClass, (Number) it.next()));
                }
            }
            return result;

        }
        catch (Throwable ex)
        {
            throw new DTOFindException(ex);
        }

    }

    /**
     * Returns the cached key set only after a completed load; otherwise it returns a new empty
     * set.
     */
    protected static Set getPkSet(Class cacheClass) throws DTOFindException
    {
        try
        {
            if (waitForCacheLoaded(cacheClass))
            {
                return DTOCacheObject.getCacheKeySetForType(cacheClass);
            }
        }
        catch (Throwable ex)
        {
            throw new DTOFindException(ex);
        }
        return new HashSet();

    }

    public static void registerNewDTO(NumberIdDTO dto)
    {
        registerObject(dto, dto.getNumberId());
    }

    public static void removeDTO(NumberIdDTO dto)
    {
        removeObject(dto, dto.getNumberId());
    }

    public static void modifyDTO(NumberIdDTO dto)
    {
        modifyObject(dto, dto.getNumberId());
    }

    /**
     * Same lookups as getElements, but the results are keyed by primary key. The map is empty when
     * the wait returns false.
     */
    protected static HashMap getAllElementsAsMap(Class cacheClass) throws DTOFindException
    {
        HashMap result = new HashMap();
        try
        {
            if (waitForCacheLoaded(cacheClass))
            {
                Collection pkSet = DTOCacheObject.getCacheKeySetForType(cacheClass);
                for (Iterator it = pkSet.iterator(); it.hasNext();)
                {
                    Number pk = (Number) it.next();
                    result.put(pk, DTOLoaderBase.getLoader().findByPrimaryKey(cacheClass, pk));
                }
            }

            return result;
        }
        catch (Throwable ex)
        {
            throw new DTOFindException(ex);
        }

    }

    /**
     * Copies the source so that it is left unchanged, then walks backwards so that removing index
     * i never shifts entries still to be checked. Every element must be a NumberIdDTO or the cast
     * fails. For [a, null, b] with b rejected, i=2 removes b and i=1 removes null, leaving [a].
     */
    public static <T> Collection<T> findByCriterion(Collection<T> source, ObjectFinderCriterion ofc) throws Exception
    {
        ArrayList result = new ArrayList(source);

        for (int i = result.size() - 1; i >= 0; i--)
        {
            NumberIdDTO baseDto = (NumberIdDTO) result.get(i);
            if (baseDto == null || !ofc.acceptObject(baseDto.getNumberId(), baseDto))
            {
                result.remove(i);
            }
        }
        return result;

    }

    protected static <T> Collection<T> findByCriterion(Class<T> cacheClass, ObjectFinderCriterion ofc) throws Exception
    {
        return findByCriterion(getAllElements(cacheClass), ofc);
    }

    /**
     * Always returns null; the objects arrive later through cacheTask. Each call submits a new
     * task and replaces the previous future.
     */
    public final Collection<T> fillCache() throws BrariTroException
    {

        cacheTask = getCacheLoadService().submit(new CacheLoadTask());
        return null;
    }

    /**
     * Up to three classes load at once; further tasks wait in the pool's queue.
     */
    private ExecutorService getCacheLoadService()
    {
        if (cacheLoadService == null)
        {
            cacheLoadService = Executors.newFixedThreadPool(3);
        }
        return cacheLoadService;
    }
}
