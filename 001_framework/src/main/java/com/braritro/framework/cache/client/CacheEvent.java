package com.braritro.framework.cache.client;

import com.braritro.framework.events.client.BrariTroServerEvent;

/**
 * shared code witch defines  a set of possible events on the dto cache
 */
public class CacheEvent extends BrariTroServerEvent {

    /**
     * The event sender for reset cache event
     */
    public final static String RESET_CACHE = "resetCache";
    /**
     * The event sender for modify bean
     */
    public final static String MODIFY_BEAN = "modifyBean";
    /**
     * The event sender for before remove bean
     */
    public final static String BEFORE_REMOVE_BEAN = "beforeRemoveBean";
    /**
     * The event sender for remove bean
     */
    public final static String REMOVE_BEAN = "removeBean";

    /**
     * The constructor
     * @param event event sender
     * @param classType the class type
     * @param key the pk
     * @param marker the marker
     */
    public CacheEvent(String event, Class classType, Object key, Integer marker) {
        // The class travels as its full name so the event carries only a string. A null class
        // gives a null name.
        super(event, classType != null ? classType.getName() : null, key, marker);
    }

    /**
     * checks for reset cache event
     * @return is reset cache event
     */
    public boolean isResetCache() {
        // Expects a non-null sender, because the constant is the argument to equals.
        return getSender().equals(RESET_CACHE);
    }

    /**
     * checks for modify cache bean
     * @return is modify bean event
     */
    public boolean isModifyBean() {
        return getSender().equals(MODIFY_BEAN);
    }

    /**
     * checks for remove cache bean
     * @return is remove bean event
     */
    public boolean isRemoveBean() {
        return getSender().equals(REMOVE_BEAN);
    }

    /**
     * checks for before remove cache bean
     * @return is before remove bean event
     */
    public boolean isBeforeRemoveBean() {
        return getSender().equals(BEFORE_REMOVE_BEAN);
    }

    /**
     * returns the clase type
     * @return the class type
     * @throws ClassNotFoundException class not found exeption
     */
    public Class<?> getType() throws  ClassNotFoundException{
        // A null name returns null without calling Class.forName.
        if (getEventName() == null) {
            return null;
        }
        // Throws ClassNotFoundException when no class of that name can be loaded.
        return Class.forName(getEventName());
    }
}
