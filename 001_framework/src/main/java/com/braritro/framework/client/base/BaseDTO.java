/*
 * Holds a data object's values keyed by property name and primary key, tracks whether it has
 * changed, and notifies listeners. Subclasses register each property with registerProperty, then
 * store values through setProperty. setProperty records the primary key in the custom-property map
 * and puts the value under a PropertyKey in either the serialized owned map or the transient
 * not-owned map. getPropertyValue reads that key back, and fetches the object through
 * DTOLoaderBase's loader when nothing is cached or a cached non-owned DTO must be refreshed. A
 * change marks this object modified and, through processModified, passes the mark up to each
 * parent in turn until resetModified clears it.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.framework.client.util.CopyObjectUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BaseDTO implements Serializable {
    /**
     * Listener sets are transient, so they are null after deserialization; every method that uses
     * them either checks for null or recreates them.
     */
    private transient HashSet<PropertyChangeListener> propertyModifyListenerList = new HashSet<PropertyChangeListener>();
    private transient HashSet<ObjectChangedListener> objectChangedListenerList = new HashSet<ObjectChangedListener>();

    public BaseDTO() {
    }

    /**
     * Copies the custom and owned property maps entry by entry, so values are shared with the
     * original. Listeners, parent and non-owned values are not copied, and the copy starts
     * modified. A null original gives an empty object.
     */
    public BaseDTO(BaseDTO original) {
        clearProperties();
        customProperties.clear();
        properties.clear();
        if (original != null) {
            customProperties.putAll(original.customProperties);
            properties.putAll(original.properties);
        }
    }

    public void addObjectChangeEvent(ObjectChangedListener listener) {
        // Recreated here because a deserialized object has no listener set.
        if (objectChangedListenerList == null) {
            objectChangedListenerList = new HashSet<ObjectChangedListener>();
        }

        objectChangedListenerList.add(listener);
    }

    public void removeObjectChangeEvent(ObjectChangedListener listener) {
        if (objectChangedListenerList == null) {
            objectChangedListenerList = new HashSet<ObjectChangedListener>();
        }

        objectChangedListenerList.remove(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (propertyModifyListenerList == null) {
            propertyModifyListenerList = new HashSet<PropertyChangeListener>();
        }

        propertyModifyListenerList.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propertyModifyListenerList == null) {
            propertyModifyListenerList = new HashSet<PropertyChangeListener>();
        }

        propertyModifyListenerList.remove(listener);
    }

    private void fireObjectChangedEvent() {
        if (objectChangedListenerList != null) {
            for (ObjectChangedListener listener : objectChangedListenerList) {
                listener.objectChanged(new ObjectChangedEvent(this));
            }
        }
    }

    private void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
        if (propertyModifyListenerList != null) {
            PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
            for (PropertyChangeListener listener : propertyModifyListenerList) {
                listener.propertyChange(event);
            }
        }
    }

    private HashMap<PropertyKey, Object> properties = new HashMap<PropertyKey, Object>();
    /**
     * Values of properties registered as not owned. The map is transient, so these values are
     * dropped on serialization and fetched again through the loader on the next read with a
     * non-null key.
     */
    private transient HashMap<PropertyKey, Object> notOwnProperties;

    private HashMap<PropertyKey, Object> getNotOwnPropertiesMap() {
        if (notOwnProperties == null) {
            notOwnProperties = new HashMap<PropertyKey, Object>();
        }
        return notOwnProperties;
    }

    /**
     * An unregistered property name is ignored. setModified(containsKey, false) returns true only
     * when the key was present, because boxed TRUE and FALSE are distinct objects while two FALSEs
     * are the same one. So the object is marked modified and an event fires only when a value is
     * actually removed.
     */
    protected void removeProperty(String property, Object pk) {
        PropertyDescriptor descriptor = propertyRTTI.get(property);
        if (descriptor == null) {
            return;
        }
        PropertyKey key = new PropertyKey(descriptor.propertyHash, descriptor.typeHash, pk, descriptor.propertyClass);
        if (descriptor.ownsThePropertyValue) {

            if (setModified(properties.containsKey(key), false)) {
                Object oldValue = properties.remove(key);
                firePropertyChangeEvent(property, oldValue, null);
            }
        } else {
            if (setModified(getNotOwnPropertiesMap().containsKey(key), false)) {
                Object oldValue = getNotOwnPropertiesMap().remove(key);
                firePropertyChangeEvent(property, oldValue, null);
            }
        }
    }

    /**
     * The primary key is taken from a NumberIdDTO value; any other value is stored under a null
     * key.
     */
    protected void setProperty(String property, Object value) {
        Number pk = null;
        if (value instanceof NumberIdDTO) {
            pk = ((NumberIdDTO) value).getNumberId();
        }
        setProperty(property, pk, value);
    }

    /**
     * The property must already be registered, since its descriptor is used without a check. The
     * old value is read under the key built from the primary key now recorded in the custom map.
     * The new value is stored under a key built from newPk, and newPk then becomes the recorded
     * key. An event fires only when the old and new values differ by setModified's rule.
     */
    protected void setProperty(String property, Number newPk, Object value) {
        PropertyDescriptor descriptor = propertyRTTI.get(property);
        Number existingPk = (Number) getObjectValue(property);
        PropertyKey key = new PropertyKey(descriptor.propertyHash, descriptor.typeHash, existingPk, descriptor.propertyClass);
        Object oldValue;
        if (descriptor.ownsThePropertyValue) {
            oldValue = properties.get(key);
        } else {
            oldValue = getNotOwnPropertiesMap().get(key);
        }
        key = new PropertyKey(descriptor.propertyHash, descriptor.typeHash, newPk, descriptor.propertyClass);
        putPropertyValue(descriptor, key, value);
        customProperties.put(property, newPk);
        if (setModified(oldValue, value)) {
            firePropertyChangeEvent(property, oldValue, value);
        }
    }

    /**
     * Only owned DTO values take this object as parent, so changes inside them propagate up; a
     * non-owned DTO keeps its own parent.
     */
    private void putPropertyValue(PropertyDescriptor descriptor, PropertyKey key, Object value) {
        if (descriptor.ownsThePropertyValue) {
            properties.put(key, value);
        } else {
            getNotOwnPropertiesMap().put(key, value);
        }
        if ((value instanceof BaseDTO) && (descriptor.ownsThePropertyValue)) {
            ((BaseDTO) value).setParent(this);
        }
    }

    protected void clearProperties() {
        getNotOwnPropertiesMap().clear();
        properties.clear();
    }

    /**
     * Only owned values are checked, so a non-owned property always reports false. A stored plain
     * value counts as modified, while a stored DTO reports its own flag.
     */
    public boolean isPropertyModified(String property, Object pk) {
        PropertyDescriptor descriptor = propertyRTTI.get(property);
        PropertyKey key = new PropertyKey(descriptor.propertyHash, descriptor.typeHash, pk, descriptor.propertyClass);
        if (!properties.containsKey(key)) {
            return false;
        }
        Object result = properties.get(key);
        if (result instanceof BaseDTO) {
            return ((BaseDTO) result).isModified();
        } else {
            return true;
        }
    }

    protected Object getPropertyValue(String property) throws DTOFindException {
        Number pk = (Number) getObjectValue(property);
        return getPropertyValue(property, pk);
    }

    /**
     * A negative Integer key means no value and yields null without touching the maps. With
     * nothing cached, a null key gives null and any other key is fetched and cached. A cached
     * owned DTO is returned as is. A cached non-owned DTO is returned only when it is unmodified
     * and the loader does not support caching; otherwise it is fetched again. Cached non-DTO
     * values are returned directly.
     */
    protected Object getPropertyValue(String property, Number pk) throws DTOFindException {
        if ((pk instanceof Integer) && (((Integer) pk) < 0)) {
            return null;
        }
        PropertyDescriptor descriptor = propertyRTTI.get(property);
        PropertyKey key = new PropertyKey(descriptor.propertyHash, descriptor.typeHash, pk, descriptor.propertyClass);
        Object result;
        if (descriptor.ownsThePropertyValue) {
            result = properties.get(key);
        } else {
            result = getNotOwnPropertiesMap().get(key);
        }
        if (result == null) {
            if (pk == null) {
                return null;
            }
            result = loadDto(descriptor, key, pk);
        } else if (result instanceof BaseDTO) {
            if (descriptor.ownsThePropertyValue || (!((BaseDTO) result).isModified() && !DTOLoaderBase.getLoader().supportsCaching())) {
                return result;
            }
            result = loadDto(descriptor, key, pk);
        }
        return result;
    }

    /**
     * The fetched object is cached even when it is null, and a null entry is looked up again on
     * the next read.
     */
    private Object loadDto(PropertyDescriptor descriptor, PropertyKey key, Number pk) throws DTOFindException {
        Object result = DTOLoaderBase.getLoader().findByPrimaryKey(descriptor.propertyClass, pk);
        putPropertyValue(descriptor, key, result);
        return result;
    }

    /**
     * Descriptors by property name; registering a name again replaces its descriptor.
     */
    private HashMap<String, PropertyDescriptor> propertyRTTI = new HashMap<String, PropertyDescriptor>();

    public List<PropertyDescriptor> getProperties() {
        return new ArrayList<PropertyDescriptor>(propertyRTTI.values());
    }

    /**
     * Properties registered this way own their value, so the value is serialized and takes this
     * object as parent.
     */
    protected PropertyDescriptor registerProperty(Class type, String property) {
        return registerProperty(type, property, true);
    }

    /**
     * Holds each property's current primary key under the property name, plus any other keys that
     * callers store through putObjectValue.
     */
    private HashMap<Object, Object> customProperties = new HashMap<Object, Object>();

    public Object getObjectValue(Object key) {
        return customProperties.get(key);
    }

    /**
     * When a key's value changes, a change event fires and the object is marked modified. The
     * value cached under the old primary key for the property of the same name is then dropped, so
     * the next getPropertyValue loads by the new key. Returns the previous value.
     */
    public Object putObjectValue(Object key, Object value) {
        if (setModified(getObjectValue(key), value, key.toString())) {
            removeProperty(key.toString(), getObjectValue(key));
        }
        return customProperties.put(key, value);
    }

    public HashSet<Object> getKeysSet() {
        return new HashSet<Object>(customProperties.keySet());
    }

    protected PropertyDescriptor registerProperty(Class type, String property, boolean ownsThePropertyValue) {
        PropertyDescriptor descriptor = new PropertyDescriptor(type, ownsThePropertyValue, property);
        propertyRTTI.put(property, descriptor);
        return descriptor;
    }

    /**
     * A child that is already modified reports this to its new parent at once.
     */
    public void setParent(BaseDTO parent) {
        this.parent = parent;
        if (modified) {
            processModified();
        }
    }

    private BaseDTO parent;

    protected boolean setModified(Object o1, Object o2) {
        return setModified(o1, o2, null);
    }

    /**
     * Values differ when they are not the same reference and either one is null or equals fails.
     * For example, two equal but distinct strings do not differ, while null and a value do. A
     * difference with a property name fires an event. The result is OR-ed into the modified flag,
     * so this never clears it.
     */
    protected boolean setModified(Object o1, Object o2, String propertyName) {
        boolean result = ((o1 != o2) && ((o1 == null) || (o2 == null) || (!o1.equals(o2))));
        if (result && (propertyName != null)) {
            firePropertyChangeEvent(propertyName, o1, o2);
        }
        setModified(result);
        return result;
    }

    /**
     * Guards against re-entry when a listener or a chain of parents leads back to this object
     * while it is notifying.
     */
    private boolean processing = false;

    protected void processModified() {
        if (!processing) {
            processing = true;
            try {
                fireObjectChangedEvent();
                // The parent.parent check stops a two-object cycle from bouncing between parent
                // and child.
                if ((parent != null) && (parent.parent != this)) {
                    parent.setModified();
                }
            } finally {
                processing = false;
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * While the lock count is above zero, resetModified does nothing; each lock call needs a
     * matching unlock.
     */
    public synchronized void lockModified() {
        modifiedLock++;
    }

    public synchronized void unlockModified() {
        modifiedLock--;
    }


    /**
     * Clears the flag on this object and on owned DTO values; non-owned values keep their state.
     */
    public void resetModified() {
        if (modifiedLock == 0) {
            modified = false;
            for (Object value : properties.values()) {
                if (value instanceof BaseDTO) {
                    ((BaseDTO) value).resetModified();
                }
            }
        }
    }

    /**
     * Both forms always mark the object modified, because boxed true and false always differ.
     */
    protected void setModified(String propertyName) {
        setModified(true, false, propertyName);
    }

    protected void setModified() {
        setModified(true, false, null);
    }

    protected boolean setModified(boolean modified) {
        this.modified |= modified;
        if (modified) {
            processModified();
        }
        return modified;
    }

    /**
     * Every element must be a BaseDTO, or the cast throws ClassCastException.
     */
    protected void setCollectionParent(Collection c, BaseDTO parent) {
        Iterator it = c.iterator();
        while (it.hasNext()) {
            ((BaseDTO) it.next()).setParent(parent);
        }
    }

    /**
     * A new object starts modified until resetModified is called.
     */
    private boolean modified = true;
    private int modifiedLock = 0;

    public static <T extends BaseDTO> T createCopy(T original) throws IOException, ClassNotFoundException {
        // the parent is detached so that it is not serialized along with the copy
        BaseDTO parentCopy = ((BaseDTO) original).parent;
        ((BaseDTO) original).parent = null;
        T result;
        // The original's parent is put back whether or not the copy succeeds.
        try {
            result = CopyObjectUtil.copyObject(original);
        } finally {
            ((BaseDTO) original).parent = parentCopy;
        }
        return result;
    }

    public boolean isOwned() {
        return parent != null;
    }

    @Override
    public String toString() {
        StringBuilder returnStringBuffer = new StringBuilder(128);
        returnStringBuffer.append("[");
        returnStringBuffer.append("owned:").append((parent != null));

        // Custom entries come first, then owned and non-owned property entries in one properties
        // block; empty sections are left out.
        if (!customProperties.isEmpty()) {
            returnStringBuffer.append("custom properties[");
            for (Object key : customProperties.keySet()) {
                returnStringBuffer.append(key.toString()).append(":");
                returnStringBuffer.append(customProperties.get(key)).append(",");
            }
            returnStringBuffer.append("]");
        }
        if (!properties.isEmpty() || !getNotOwnPropertiesMap().isEmpty()) {
            returnStringBuffer.append("properties[");
            Iterator propertiesIterator = properties.keySet().iterator();
            while (propertiesIterator.hasNext()) {
                Object key = (PropertyKey) propertiesIterator.next();
                returnStringBuffer.append(key.toString()).append(":");
                returnStringBuffer.append(properties.get(key)).append(",");
            }
            Iterator notOwnPropertiesIterator = getNotOwnPropertiesMap().keySet().iterator();
            while (notOwnPropertiesIterator.hasNext()) {
                Object key = (PropertyKey) notOwnPropertiesIterator.next();
                returnStringBuffer.append(key.toString()).append(":");
                returnStringBuffer.append(getNotOwnPropertiesMap().get(key)).append(",");
            }
            returnStringBuffer.append("]");
        }
        returnStringBuffer.append("]");

        return returnStringBuffer.toString();
    }
}
