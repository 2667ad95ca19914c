package com.braritro.framework.cache.client;

/**
 * CacheObject used to identity the cached object instance
 */
public class CacheObject {

    private Object key;
    private Class type;

    /**
     * CacheObject constructor
     * @param key  object PK
     * @param type Cached object type
     */
    public CacheObject(Object key, Class type) {
        this.key = key;
        this.type = type;
    }

    /**
     * checks if two cache objects represents the same  cache object
     * @param obj the object to compare
     * @return are the same cache objects
     */
    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if (obj instanceof CacheObject) {
            CacheObject cacheObject = (CacheObject) obj;
            // Key and type must both be non-null. Two instances match only on the same class and
            // an equal key.
            return type.equals(cacheObject.type) && key.equals(cacheObject.key);
        }
        return res;
    };

    /**
     * CacheObject hash Code
     * @return the cache object hash code
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal cache objects hash alike.
        return 17 + type.hashCode() * 37 + key.hashCode() * 37;
    }

    /**
     * returns the cached object PK
     * @return the cached object PK
     */
    public Object getKey() {
        return key;
    }

    /**
     * returns the cache class type
     * @return the cache class type
     */
    public Class getType() {
        return type;
    }

}
