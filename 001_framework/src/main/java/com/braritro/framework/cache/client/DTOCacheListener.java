package com.braritro.framework.cache.client;

import java.util.Collection;

/**
 * DTOCacheListener used to listen the events envolved with cache operations
 * @param <PK> The type of the primary key of the object moified
 */
public interface DTOCacheListener<PK extends Number> {

    /**
     * called when an object is removed from the cached
     * @param type the type of the object removed
     * @param key the primary key of the object removed
     */
    void objectRemoved(Class type, PK key);
    /**
     * called whena number of object is removed from the cache
     * @param type te type of the object
     * @param keys the primary key of the object
     */
    void objectsRemoved(Class type, Collection<PK> keys);

    /**
     * called when an object is modified
     * @param type the type of the object
     * @param key the primary key of the object
     * @param isBefore if the evnt is triggered before or after the cache modification
     */
    void objectModified(Class type, PK key,boolean isBefore);

    /**
     * called when a number of object is modified
     * @param type the type of the objects
     * @param keys the primary key of the objects
     * @param isBefore if the even is trigered before or after the cache modification
     */
    void objectsModified(Class type, Collection<PK> keys,boolean isBefore);
}
