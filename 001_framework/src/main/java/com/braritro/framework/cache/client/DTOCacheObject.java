package com.braritro.framework.cache.client;

import com.braritro.framework.client.base.ClientApplication;
import com.braritro.framework.client.cache.CacheValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * DTO cache objects helper class
 */
public class DTOCacheObject extends CacheObject {

    /**
     * Shared by all threads. Every access synchronizes on the set, and adding the same listener
     * twice has no effect.
     */
    private static Set<DTOCacheListener> listeners = new HashSet<DTOCacheListener>();
    /**
     * Per-thread nesting depth of lock calls. 0 means unlocked.
     */
    private static ThreadLocal<Integer> cacheLock = new ThreadLocal<Integer>() {

        @Override
        protected Integer initialValue() {
            return new Integer(0);
        }
    };

    /**
     * used to notify multiple events edit status transaction  cache events
     */
    public static void lock() {
        // Calls nest: two locks need two unlocks before queued actions run.
        cacheLock.set(new Integer(cacheLock.get().intValue() + 1));
    }

    /**
     * release multiple events edit status transaction  cache events
     * @param commit se if the cache is going to be trigered
     */
    public static void unlock(boolean commit) {
        // The depth never drops below 0. An unlock without a lock still reaches the flush below.
        if (isLocked()) {
            cacheLock.set(new Integer(cacheLock.get().intValue() - 1));
        }
        //if the lock has been released perform al operation
        if (!isLocked()) {
            ArrayList<CacheAction> actions = cacheActions.get();
            if (commit) {
                for (int i = 0; i < actions.size(); i++) {
                    // The depth is 0 here, so each action runs directly rather than being queued
                    // again.
                    actions.get(i).perform();
                }
            }
            actions.clear();
        }
    }
    /**
     * Per-thread queue of deferred actions, kept in call order.
     */
    private static ThreadLocal<ArrayList<CacheAction>> cacheActions = new ThreadLocal<ArrayList<CacheAction>>() {

        @Override
        protected ArrayList<CacheAction> initialValue() {
            return new ArrayList<CacheAction>();
        }
    };

    /**
     * represents a cache action to perform when the lock status has been release
     * @param <K> the primary key if the dto
     */
    abstract  static class CacheAction<K> {

        K key;
        Class<?> type;

        CacheAction(K key, Class<?> type) {
            super();
            this.key = key;
            this.type = type;
        }

        abstract  void perform();
    }

    private static boolean isLocked() {
        return cacheLock.get().intValue() != 0;

    }

    protected  <T> DTOCacheObject(Object key, Class<T> type) {
        super(key, type);
    }

    /**
     * returns the  cache instance
     * @param <T> The type of the dto
     * @param key the primary key of the dto
     * @param dtoType the dto class type
     * @return the cached instance
     */
    public static <T> T getCacheInstance(Object key, Class<T> dtoType) {
        // A fresh instance serves as the lookup key. It equals any stored entry with the same key
        // and type.
        return ClientApplication.getSessionManager().getCacheValue(new DTOCacheObject(key, dtoType));
    }

    /**
     * Clears all the cached objects by invalidating them, so trigerring modify events
     * 
     * @param clearType  the type to be cleaned
     */
    public static void clearCahceObjects(Class<?> clearType) {
        // Stored keys must be Numbers. Grouping by type first lets each type be invalidated as one
        // batch with one before and after event pair.
        HashSet<DTOCacheObject> cacheKeys = ClientApplication.getSessionManager().getCacheKeysByType(DTOCacheObject.class);
        HashMap<Class<?>, ArrayList<Number>> keysToInvalidate = new HashMap<Class<?>, ArrayList<Number>>();
        for (DTOCacheObject key : cacheKeys) {
            // A null clearType selects every type.
            if (clearType == null || clearType.equals(key.getType())) {
                ArrayList<Number> keyList = keysToInvalidate.get(key.getType());
                if (keyList == null) {
                    keyList = new ArrayList<Number>();
                    keysToInvalidate.put(key.getType(), keyList);
                }
                keyList.add((Number) key.getKey());
            }
        }
        for (Class<?> type : keysToInvalidate.keySet()) {                        
            invalidateCacheObject(keysToInvalidate.get(type), type);
        }
    }

    /**
     * Invalidate the cache object notifying the cache listeners , removing it from the cache and notifioing the modification state for the dto
     * @param key the dto primary key
     * @param type the object type to invalidate
     */
    public static void invalidateCacheObject(Object key, Class<?> type) {
        try {

            // While locked the call is only queued. It reruns through this method at the outermost
            // unlock.
            if (isLocked()) {
                cacheActions.get().add(new CacheAction<Object>(key, type) {

                    @Override
                    void perform() {
                        invalidateCacheObject(this.key, this.type);
                    }
                });
            } else {
                Object instance = getCacheInstance(key, type);
                // Events report the cached instance's own class, which may be a subclass of type.
                // With nothing cached, type itself is reported.
                Class<?> instanceType = getInstanceClass(instance, type);

                // The before event fires while the instance is still cached.
                fireObjectModified(instanceType, key, true);
                if (instance != null) {
                    ClientApplication.getSessionManager().removeCacheValue(new DTOCacheObject(key, type));
                } else {
                    Set<Object> keySet = getCacheKeySetForType(type);
                    synchronized (keySet) {
                        keySet.add(key);
                    }
                }
                fireObjectModified(instanceType, key, false);
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * marks the cache dto instances as modified and remove the cahced instances from the cache
     * @param keys yhe dto primary keys
     * @param type the   class type to apply the modification
     */
    public static void invalidateCacheObject(Collection<?> keys, Class<?> type) {
        try {

            if (isLocked()) {
                cacheActions.get().add(new CacheAction<Collection<?>>(keys, type) {

                    @Override
                    void perform() {
                        invalidateCacheObject((Collection<?>) this.key, this.type);
                    }
                });
            } else {
                // Keys are grouped by instance class, and each group gets one event pair. Example:
                // keys 1 and 2 cached as a subclass, and key 3 not cached, give two groups, [1, 2]
                // and [3].
                HashMap<Class<?>, ArrayList<Object>> keyMap = new HashMap<Class<?>, ArrayList<Object>>();
                for (Object key : keys) {
                    Object object = getCacheInstance(key, type);
                    Class<?> instanceType = getInstanceClass(object, type);

                    ArrayList<Object> keyList = keyMap.get(instanceType);
                    if (keyList == null) {
                        keyList = new ArrayList<Object>();
                        keyMap.put(instanceType, keyList);
                    }
                    keyList.add(key);
                }
                for (Class<?> instanceType : keyMap.keySet()) {
                    ArrayList<Object> keyList = keyMap.get(instanceType);
                    fireObjectsModified(instanceType, keyList, true);
                    for (Object key : keyList) {
                        // Looked up again because listeners of the before event may have changed
                        // the cache.
                        Object object = getCacheInstance(key, type);
                        if (object != null) {
                            ClientApplication.getSessionManager().removeCacheValue(new DTOCacheObject(key, type));
                        } else {
                            Set<Object> keySet = getCacheKeySetForType(type);
                            synchronized (keySet) {
                                keySet.add(key);
                            }
                        }
                    }
                    fireObjectsModified(instanceType, keyList, false);
                }
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private static Class<?> getInstanceClass(Object instance, Class<?> type) throws ClassNotFoundException {
        Class<?> instanceType;
        if (instance != null) {
            instanceType = instance.getClass();
        } else {
            instanceType = type;
        }
        return instanceType;
    }

    /**
     * Puts a cache object to the cache system with the default cache policy
     * @param key the primary key
     * @param type the object type
     * @param value  the cache object
     */
    public static void putCacheObject(Object key, Class<?> type, Object value) {
        // The default of 60 is not -1, so cache policy 2 applies.
        putCacheObject(key, type, value, 60);
    }

    static class PutCacheAction extends CacheAction {

        Object value;
        int timeOut;

        PutCacheAction(Object key, Class<?> type, Object value, int timeOut) {
            super(key, type);
            this.timeOut = timeOut;
            this.value = value;
        }

        @Override
        void perform() {
            // A queued put with a null key or type is dropped at flush.
            if (key != null && type != null) {
                putCacheObject(key, type, value, timeOut);
            }
        }
    }

    public static void putCacheObject(Object key, Class<?> type, Object value, int timeOut) {
        if (isLocked()) {
            // The value is captured now. The put happens at the outermost unlock.
            cacheActions.get().add(new PutCacheAction(key, type, value, timeOut));
        } else {
            // a timeout of -1 keeps the object without expiry
            int cachePolicy = CacheValue.CACHE_REMOVE_AFTER_N_MINUTES_IF_NOT_USED;
            if (timeOut == -1) {
                cachePolicy = CacheValue.CACHE_PERMANENT;
            }
            ClientApplication.getSessionManager().putCacheValue(new DTOCacheObject(key, type), value, cachePolicy, timeOut);
            // Every put records its key in the type's key set.
            Set<Object> keySet = getCacheKeySetForType(type);
            synchronized (keySet) {
                keySet.add(key);
            }
        }
    }

    /**
     * removes a cached instance marking it as deleted and trigering the cache event
     * @param key the primary key to remove
     * @param type the type of the dto to remove from the cache
     */
    public static void removeCacheObject(Object key, Class<?> type) {
        try {
            if (isLocked()) {
                cacheActions.get().add(new CacheAction(key, type) {

                    @Override
                    void perform() {
                        removeCacheObject(this.key, this.type);
                    }
                });
            } else {
                Object object = getCacheInstance(key, type);
                Class<?> objectClass = getInstanceClass(object, type);
                // The removed event fires before the instance leaves the cache. The key leaves the
                // key set even when nothing was cached.
                fireObjectRemoved(objectClass, key);
                if (object != null) {
                    ClientApplication.getSessionManager().removeCacheValue(new DTOCacheObject(key, type));
                }
                Set keySet = getCacheKeySetForType(type);
                synchronized (keySet) {
                    keySet.remove(key);
                }
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * removes a cached instances marking as deleted and trigering the cache event
     * @param keys theprimary keys to remove from the cache
     * @param type the type of the instances
     */
    public static void removeCacheObject(Collection<?> keys, Class<?> type) {
        try {
            if (isLocked()) {
                cacheActions.get().add(new CacheAction<Collection<?>>(keys, type) {

                    @Override
                    void perform() {
                        removeCacheObject((Collection<?>) this.key, this.type);
                    }
                });
            } else {
                // Grouped by instance class like the batch invalidate, with one removed event per
                // group.
                HashMap<Class<?>, ArrayList> keyMap = new HashMap<Class<?>, ArrayList>();
                for (Object key : keys) {
                    Object object = getCacheInstance(key, type);
                    Class<?> objectClass = getInstanceClass(object, type);
                    ArrayList<Object> keyList = keyMap.get(objectClass);
                    if (keyList == null) {
                        keyList = new ArrayList<Object>();
                        keyMap.put(objectClass, keyList);
                    }
                    keyList.add(key);
                }
                for (Class<?> objectClass : keyMap.keySet()) {
                    ArrayList keyList = keyMap.get(objectClass);
                    fireObjectsRemoved(objectClass, keyList);
                    for (Object key : keyList) {
                        Object object = getCacheInstance(key, type);
                        if (object != null) {
                            ClientApplication.getSessionManager().removeCacheValue(new DTOCacheObject(key, type));
                        }
                        Set keySet = getCacheKeySetForType(type);
                        synchronized (keySet) {
                            keySet.remove(key);
                        }
                    }
                }
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Return the hashset key type deffinition to manage if the dto are cached or not and for what dto instances
     * @param type the dto type
     * @return  a collection that determines what instances are cached
     */
    public static Set<Object> getCacheKeySetForType(Class<?> type) {
        // The Class object itself is the cache key, so it never equals a DTOCacheObject entry. The
        // set is created on first use and stored as permanent.
        // Made under one lock, so threads that ask at the same time share one set
        synchronized (DTOCacheObject.class) {
            Set<Object> keySet = (Set) ClientApplication.getSessionManager().getCacheValue(type);
            if (keySet == null) {
                keySet = new HashSet<Object>();
                ClientApplication.getSessionManager().putCacheValue(type, keySet, CacheValue.CACHE_PERMANENT, 0);
            }
            return keySet;
        }
    }

    /**
     * add the DTOListener to the listeners collection
     * @param listener the represent the listener for cache operations
     */
    public static void addDtoCacheListener(DTOCacheListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }

    }

    /**
     * remove the listener object from the listeners collections
     * @param listener the listener to remove from the collection
     */
    public static void removeDtoCacheListener(DTOCacheListener<?> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }

    }

    private static void fireObjectModified(Class<?> type, Object key, boolean beforeModify) {
        for (final DTOCacheListener listener : duplicateListeners()) {
            // Keys must be Numbers, or this cast throws.
            listener.objectModified(type, (Number) key, beforeModify);
        }
    }

    /**
     * Listeners are copied so they can add or remove listeners while being notified, and so none
     * is called while the lock is held.
     */
    private static ArrayList<DTOCacheListener> duplicateListeners() {
        ArrayList<DTOCacheListener> tmpListeners = null;
        synchronized (listeners) {
            tmpListeners = new ArrayList<DTOCacheListener>(listeners);
        }
        return tmpListeners;
    }

    private static void fireObjectsModified(Class<?> type, Collection keys, boolean beforeModify) {
        for (final DTOCacheListener listener : duplicateListeners()) {
            listener.objectsModified(type, keys, beforeModify);
        }
    }

    private static void fireObjectRemoved(Class<?> type, Object key) {
        for (final DTOCacheListener listener : duplicateListeners()) {
            listener.objectRemoved(type, (Number) key);
        }
    }

    private static void fireObjectsRemoved(Class<?> type, Collection keys) {
        for (final DTOCacheListener listener : duplicateListeners()) {
            listener.objectsRemoved(type, keys);
        }
    }
}
