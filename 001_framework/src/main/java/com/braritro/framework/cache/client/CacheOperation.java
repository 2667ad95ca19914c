package com.braritro.framework.cache.client;

import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.base.ClientApplication;
import com.braritro.framework.client.base.NumberIdDTO;
import com.braritro.framework.client.base.Operation;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.framework.client.impl.OperationAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 *
 *@param <T> The dto type
 *@param <KEY> The dto PK class type
 * 
 *Implements cache operation for a DTO class type
 */
public abstract class CacheOperation<T extends NumberIdDTO, KEY extends Number> extends OperationAdapter {

    /**
     * the cache class type
     */
    protected Class<T> cacheClass;
    /**
     * Timeout given to the cache when an object is registered. -1 keeps entries without expiry.
     */
    protected  int keepTimeout;

    /**
     * modify a dto object invalidating all the cache instances of the class type on the session context
     * @param object the dto class
     * @param key the bean PK
     */
    public static void modifyObject(NumberIdDTO object, Number key) {
        // Resolves to the nearest registered class, so a subclass dto is invalidated under its
        // registered ancestor's type, and then under every registered superclass it is cached under.
        Class<?> type = getCacheClass(object.getClass());
        while (type != null) {
            DTOCacheObject.invalidateCacheObject(key, type);
            type = getCacheClass(type.getSuperclass());
        }
    }

    /**
     * modify a collection of dto objects invalidating all the cached instances
     * @param object the dto class
     * @param keySet the set of pk to remove
     */
    public static void modifyObjects(NumberIdDTO object, Set<Number> keySet) {
        Class type = getCacheClass(object.getClass());
        while (type != null) {
            DTOCacheObject.invalidateCacheObject(keySet, type);
            type = getCacheClass(type.getSuperclass());
        }
    }

    /**
     * Register a dto to the cached list
     * @param object the dto object
     * @param key the bean pk
     */
    public static void registerObject(NumberIdDTO object, Number key) {
        //register for all supereclass
        Class type = getCacheClass(object.getClass());
        // Each registered ancestor gets its own entry with its own operation's timeout, so a
        // lookup by any registered superclass finds the object.
        while (type != null) {
            DTOCacheObject.putCacheObject(key, type, object,getCacheOperation(type).keepTimeout);
            // Unregistered classes in between are skipped. The loop ends once no registered
            // superclass remains.
            type = getCacheClass(type.getSuperclass());
        }
    }

    /**
     * Remove the cached bean 
     * @param object the dto object
     * @param key the bean pk
     */
    public static void removeObject(NumberIdDTO object, Number key) {
        // Removed under every registered type that registerObject cached it under
        Class type = getCacheClass(object.getClass());
        while (type != null) {
            DTOCacheObject.removeCacheObject(key, type);
            type = getCacheClass(type.getSuperclass());
        }
    }

    /**
     * Maps a dto class to its operation. Every constructor adds itself and clean removes it. All
     * access synchronizes on this map.
     */
    private static HashMap<Class<?>, CacheOperation> cacheOperations = new HashMap<Class<?>, CacheOperation>();

    /**
     * Walks up from the given class to the first one with an operation. A null class or no match
     * gives null. Example: if B extends A and only A is registered, B resolves to A.
     */
    private static Class<?> getCacheClass(Class<?> cacheClass) {
        while (cacheClass != null) {
            synchronized (cacheOperations) {
                if (cacheOperations.get(cacheClass) == null) {
                    cacheClass = cacheClass.getSuperclass();
                } else {
                    return cacheClass;
                }
            }
        }
        return null;
    }

    /**
     * Don't use public all methods manage a particular cache object scenario managed by the frameworkcache operations
     * @param <T> the dto type
     * @param <KEY> the dto PK type
     * @param cacheClass the cacheClass
     * @return the cache operation registered for the class or its nearest registered superclass
     */
    protected static <T extends NumberIdDTO, KEY extends Number> CacheOperation<T, KEY> getCacheOperation(Class<T> cacheClass) {
        synchronized (cacheOperations) {
            // An unregistered class resolves to null, and looking up null returns null.
            return cacheOperations.get(getCacheClass(cacheClass));
        }
    }

    /**
     * Don't use public all methods manage a particular cache object scenario managed by the framework
     * @param cacheClass the cacheClass
     * @return if the cache operation of the class is registered on the session manager
     */
    protected static <T extends NumberIdDTO> boolean initialized(Class<T> cacheClass) {
        if (getCacheOperation(cacheClass) != null) {
            // The operation must also be registered with the session manager under its class name.
            Operation cacheOperation = ClientApplication.getSessionManager().getRegisterOperation(getCacheOperation(cacheClass).getClass().getName());
            return cacheOperation != null;
        }
        return false;
    }

    /**
     * Keys marked changed since the last check. All access synchronizes on this set.
     */
    private HashSet<KEY> keysForUpdate = new HashSet<KEY>();

    /**
     * Creates a cache operation for a specific dto class
     * @param cacheClass the dto class
     */
    protected CacheOperation(Class<T> cacheClass) {
        super();
        synchronized (cacheOperations) {
            // A later operation built for the same class replaces the earlier one in the map.
            cacheOperations.put(cacheClass, this);
        }
        this.cacheClass = cacheClass;
        // -1 keeps cached entries without expiry.
        keepTimeout=-1;
    }

    protected CacheOperation(Class<T> cacheClass,int timeOut) {
        super();
        synchronized (cacheOperations) {
            cacheOperations.put(cacheClass, this);
        }
        this.cacheClass = cacheClass;
        keepTimeout=timeOut;
    }

    /**
     * Updates all the dto objects marked as changed and sends events to notify listeners
     * @throws DTOFindException find Exceptipn exception for any error
     */
    public void checkForModifications() throws DTOFindException {
        checkForModifications(new HashSet<Object>());
    }

    /**
     * Updates all the dto objects marked as changed and sends events to notify listeners
     * ignoring the modification for a particular primary key
     * @param key primary key to ignre the updates
     * @throws DTOFindException find Exceptipn exception for any error
     */
    public void checkForModifications(KEY key) throws DTOFindException {
        Set<KEY> toIgnore = new HashSet<KEY>();
        toIgnore.add(key);
        checkForModifications(toIgnore);
    }

    /**
     * checks for cache modifications marked dto to update
     * and updates for the changed instances specified on the primary key
     * @param toIngnore the list of pk to ignor for the cache update
     * @throws DTOFindException find Exceptipn exception for any error
     */
    public void checkForModifications(Set toIngnore) throws DTOFindException {
        // The set stays locked for the whole pass, so markForUpdate in other threads waits.
        // Ignored keys are cleared along with the rest. If updateForPk throws, the clear is
        // skipped and every key stays marked.
        synchronized (keysForUpdate) {
            for (KEY key : keysForUpdate) {
                if (!toIngnore.contains(key)) {
                    updateForPk(key);
                }
            }
            keysForUpdate.clear();
        }
    }

    /**
     * updates the cached objects by PK 
     * @param key the updated dto primary key
     * @throws DTOFindException find exception
     */
    protected abstract void updateForPk(KEY key) throws DTOFindException;

    /**
     * clean cache instances and sessiom resources
     */
    @Override
    public void clean() {
        synchronized (keysForUpdate) {
            keysForUpdate.clear();
        }
        synchronized (cacheOperations) {
            cacheOperations.remove(cacheClass);
        }
        // After clean the operation is unregistered and has no class.
        cacheClass = null;
    }

    /**
     * Final and always null. Cache work goes through the static methods and checkForModifications
     * instead.
     */
    @Override
    protected final Object doOperation(Object value) throws Exception {
        return null;
    }

    /**
     * returns the T specified in the class generic
     * @param key the primary key
     * @return  the loaded dto instance
     * @throws DTOFindException find exception
     */
    public T getByPK(KEY key) throws DTOFindException {
        // A null key returns null without asking the loader.
        if (key != null) {
            return DTOLoaderBase.getLoader().findByPrimaryKey(cacheClass, key);
        } else {
            return null;
        }
    }

    /**
     * returns the class DTO  type for this cache instance
     * @return the class dto type
     */
    protected Class getCacheClass() {
        return cacheClass;
    }

    /**
     * marks the dto to a particular instance to update the cached state
     * @param key primary key
     */
    protected void markForUpdate(KEY key) {
        synchronized (keysForUpdate) {
            keysForUpdate.add(key);
        }
    }
}
