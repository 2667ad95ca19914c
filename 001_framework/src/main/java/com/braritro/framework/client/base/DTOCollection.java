/*
 * Holds number-identified DTOs keyed by id, storing either a loaded object or a null placeholder
 * for each id, and fetches objects lazily through the shared DTOLoaderBase loader. Objects added
 * without an id get a temporary negative key recorded in newMap, so they can still be found and
 * removed. Changes call notifyOwner, which marks the owner's property modified unless a
 * lockChange/unlockChange section is open. When ownsTheObjects is set, the owner becomes the
 * parent of objects that are added or loaded, and removeById clears that parent.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.exception.DTOFindException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DTOCollection<E extends NumberIdDTO<N>, N extends Number> implements
		Serializable, Collection<E> {
	/**
	 * Set once the first lazy load has asked the loader to schedule all current ids; being
	 * transient, a deserialized copy schedules again.
	 */
	private transient boolean scheduled = false;

	/**
	 * Passed to owner.setModified so the owner knows which of its properties this collection
	 * backs.
	 */
	private String propertyName = null;

	private BaseDTO owner = null;

	protected Class<E> dtoClass;
	protected boolean ownsTheObjects;

	/**
	 * Id to loaded object, or to null when only the id is known; its key set decides membership,
	 * size and iteration.
	 */
	private HashMap<N, E> map = new HashMap<N, E>();
	/**
	 * Object to its temporary id, used only for objects whose getNumberId is null; lookups rely on
	 * the object's own equals and hashCode.
	 */
	private HashMap<E, N> newMap = new HashMap<E, N>();

	public DTOCollection(Class<E> dtoClass, BaseDTO owner) {
		this(dtoClass, owner, false);
	}

	public DTOCollection(Class<E> dtoClass) {
		this(dtoClass, null, false);
	}

	public DTOCollection(Class<E> dtoClass, BaseDTO owner, boolean ownsTheObjects) {
		this.owner = owner;
		this.dtoClass = dtoClass;
		this.ownsTheObjects = ownsTheObjects;
	}

	/**
	 * Walks the id key set and resolves each id on demand; getById may put a loaded value back for
	 * an existing key, which HashMap does not count as a structural change, so the walk goes on.
	 * remove drops the id directly, without notifyOwner or clearing the parent.
	 */
	class DTOSetIterator implements Iterator<E> {
		private Iterator<N> idIterator;

		DTOSetIterator(Iterator<N> idIterator) {
			this.idIterator = idIterator;
		}

		public void remove() {
			idIterator.remove();
		}

		public boolean hasNext() {
			return idIterator.hasNext();
		}

		public E next() {
			N pk = idIterator.next();
			try {
				return getById(pk);
			} catch (DTOFindException ex) {
				// An interruption is rethrown with the InterruptedException itself as cause, so
				// callers can still detect it.
				if (ex.getCause() instanceof InterruptedException) {
					throw new RuntimeException(ex.getCause());
				} else {
					throw new RuntimeException(ex.getLocalizedMessage(), ex);
				}
			}
		}
	}

	public Iterator<E> iterator() {
		return new DTOSetIterator(map.keySet().iterator());
	}

	private Iterator<?> internalIterator() {
		return new DTOSetIterator(map.keySet().iterator());
	}

	public Collection<N> getAllId() {
		return new HashSet<N>(map.keySet());
	}

	/**
	 * Shared by every collection instance, so temporary ids keep falling across all of them.
	 */
	private static Object synchro = new Object();
	private static int nextid = 0;

	private Integer getNextId() {
		Integer result;
		synchronized (synchro) {
			// Takes the next lower value and skips any already used here; e.g. counter at -3 with
			// -4 already a key yields -5.
			do {
				result = new Integer(--nextid);
			} while (map.containsKey(result) || newMap.containsKey(result));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	protected N getObjectId(E object) {
		if (object.getNumberId() != null) {
			return object.getNumberId();
		} else {
			return newMap.get(object);
		}
	}

	/**
	 * Returns true only when the id was new; an existing id just has its object replaced.
	 * Subclasses hook in here to track order.
	 */
	protected boolean internalAdd(N id, E object) {
		boolean changed = !map.containsKey(id);
		map.put(id, object);
		return changed;
	}

	@SuppressWarnings("unchecked")
	public boolean add(E object) {
		if (ownsTheObjects && owner != null) {
			object.setParent(owner);
		}
		boolean changed = false;
		// An object with a real id replaces whatever is stored for that id; changed is true only
		// for an id not seen before.
		if (object.getNumberId() != null) {
			changed = !map.containsKey(object.getNumberId());
			internalAdd(object.getNumberId(), object);
		} else {
			// Re-adding the same id-less object reuses its temporary id rather than drawing a new
			// one.
			N id = null;
			changed = !newMap.containsKey(object);
			if (changed) {
				id = (N) getNextId();
				newMap.put(object, id);
			} else {
				id = newMap.get(object);
			}
			internalAdd(id, object);
		}
		// Called even when nothing changed.
		notifyOwner();
		return changed;
	}

	@SuppressWarnings("unchecked")
	protected E getById(N id, boolean getFromMap) throws DTOFindException {
		if (map.containsKey(id)) {
			// Loads from the loader when caching is supported, getFromMap is false and the
			// collection does not own its objects, or whenever the stored value is a null
			// placeholder; otherwise the stored object is returned.
			if (DTOLoaderBase.getLoader().supportsCaching() && !getFromMap
					&& !ownsTheObjects || map.get(id) == null) {
				E value = DTOLoaderBase.getLoader().findByPrimaryKey(
						dtoClass, id);
				// First load only: hands the loader all current ids so it can fetch them together.
				if (!scheduled) {
					DTOLoaderBase.getLoader().scheduleForLoad(dtoClass,
							map.keySet(), id);
					scheduled = true;
				}
				map.put(id, value);
				if (ownsTheObjects) {
					value.setParent(owner);
				}
				return value;
			} else {
				return map.get(id);
			}
		} else {
			// An unknown id gives null rather than a load.
			return null;
		}
	}

	public E getById(N id) throws DTOFindException {
		return getById(id, false);
	}

	/**
	 * Hashes ids only, while equals compares the whole map, so loaded values and null placeholders
	 * count there.
	 */
	public int hashCode() {
		return map.keySet().hashCode();
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Object[] toArray() {
		ArrayList<E> list = new ArrayList<E>();
		Iterator<E> it = iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list.toArray();
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] typedArray) {
		// The result is sized to the collection; if the given array is larger, elements are copied
		// into it and the slot after the last is set to null, e.g. size 3 into length 5 fills 0 to
		// 2 and nulls 3. A given array of exactly the right size is not reused.
		T[] array = (T[]) Array.newInstance(typedArray
				.getClass().getComponentType(), map.size());

		int i = 0;
		Iterator<?> it = internalIterator();
		while (it.hasNext()) {
			array[i++] = (T) it.next();
		}

		if (typedArray.length > array.length) {
			i = 0;
			for (Object obj : array) {
				typedArray[i++] = (T) obj;
			}
			typedArray[i] = null;
			return typedArray;
		}

		return array;
	}

	public boolean containsId(N id) {
		return map.containsKey(id);
	}

	@SuppressWarnings("unchecked")
	public boolean contains(Object o) {
		if (o != null) {
			// Membership is by id only, not by object equality; an object without an id has its
			// temporary key.
			E dto = (E) o;
			return map.containsKey(getObjectId(dto));
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object o) {
		if (o instanceof DTOCollection) {
			return map.equals(((DTOCollection) o).map);
		} else {
			return false;
		}
	}

	public boolean addAll(Collection<? extends E> collection) {
		boolean modified = false;
		for (E dto : collection) {
			modified |= add(dto);
		}
		return modified;
	}

	@SuppressWarnings("unchecked")
	public boolean containsAll(Collection<?> collection) {
		for (Iterator it = collection.iterator(); it.hasNext();) {
			E dto = (E) it.next();
			if (!this.contains(dto)) {
				return false;
			}
		}
		return true;
	}

	public boolean removeAllById(DTOCollection<E, N> collection) {
		return removeAllById(collection.getAllId());
	}

	public boolean removeAllById(Collection<N> collection) {
		boolean modified = false;
		for (N id : collection) {
			modified |= removeById(id);
		}
		return modified;
	}

	@SuppressWarnings("unchecked")
	public boolean removeAll(Collection<?> collection) {
		boolean modified = false;
		for (Iterator it = collection.iterator(); it.hasNext();) {
			E dto = (E) it.next();
			modified |= remove(dto);
		}
		return modified;
	}

	@SuppressWarnings("unchecked")
	public boolean retainAll(Collection<?> collection) {
		// Ids of the given objects; HashSet compares with equals, so an Integer id never matches a
		// Long of the same value.
		HashSet<Number> set = new HashSet<Number>();
		for (Iterator it = collection.iterator(); it.hasNext();) {
			E dto = (E) it.next();
			set.add(getObjectId(dto));
		}
		return retainAll(set);
	}

	private boolean retainAll(HashSet<Number> set) {
		boolean changed = false;
		// Iterates a copy because removeById changes map.
		for (N id : new HashSet<N>(map.keySet())) {
			if (!set.contains(id)) {
				removeById(id);
				changed = true;
			}
		}
		return changed;
	}

	public boolean retainAllById(DTOCollection<E, N> collection) {
		return retainAllById(collection.getAllId());
	}

	public boolean retainAllById(Collection<N> collection) {
		HashSet<Number> set = new HashSet<Number>();
		for (N id : collection) {
			set.add(id);
		}
		return retainAll(set);
	}

	/**
	 * Depth of open lock sections; notifyOwner stays silent while it is above zero.
	 */
	private int changeLock = 0;

	private void lockChange() {
		changeLock++;
	}

	private void unlockChange(boolean changed) {
		changeLock--;
		if (changed) {
			notifyOwner();
		}
	}

	/**
	 * Adds ids under a lock and notifies once at the end if any was new; e.g. ids 5 and 6 with 5
	 * present gives one notification for 6.
	 */
	public void addAllId(Collection<N> idCollection) {
		lockChange();
		boolean changed = false;
		try {
			for (N id : idCollection) {
				changed |= addId(id);
			}
		} finally {
			unlockChange(changed);
		}
	}

	public boolean removeById(N id) {
		E dto = map.get(id);
		if (dto != null && ownsTheObjects) {
			dto.setParent(null);
		}
		// Reports whether the id was present before the finally block removes it; the owner is
		// notified either way.
		try {
			return map.containsKey(id);
		} finally {
			map.remove(id);
			notifyOwner();
		}
	}

	private void notifyOwner() {
		if (owner != null && changeLock == 0) {
			owner.setModified(propertyName);
		}
	}

	public void clear() {
		// Notifies before clearing, and only when there was something to clear.
		if (map.size() > 0) {
			notifyOwner();
		}
		newMap.clear();
		map.clear();
	}

	public void clearCachedObjects() {
		// Only for an unowned collection with no owner: drops loaded objects and restores each id
		// as a null placeholder, so the next getById reloads it.
		if (!ownsTheObjects && owner == null) {
			HashSet<N> idSet = new HashSet<N>(map.keySet());
			map.clear();
			lockChange();
			try {
				addAllId(idSet);
			} finally {
				unlockChange(false);
			}
		}
	}

	public boolean addId(N id) {
		if (id == null)
			return false;
		boolean changed = !map.containsKey(id);
		if (changed) {
			// A null placeholder makes getById load the object on first access.
			map.put(id, null);
		}
		if (changed) {
			notifyOwner();
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	public boolean remove(Object object) {
		if (object != null) {
			E dto = (E) object;
			N id = null;
			// Same id choice as getObjectId: the real id, else the temporary one.
			if (dto.getNumberId() == null) {
				id = newMap.get(dto);
			} else {
				id = dto.getNumberId();
			}
			boolean changed = map.containsKey(id);
			if (changed) {
				removeById(id);
			}
			return changed;
		} else {
			return false;
		}
	}

	public void updateCollection(Collection<? extends E> newCollection) {
		updateCollection(newCollection, new HashSet<E>());
	}

	/**
	 * Makes the id set match newCollection; ids found only here are removed unless an object in
	 * protectedValues carries them. E.g. current {1,2,3}, new {2,4}, protected {3} ends as
	 * {2,3,4}. A null newCollection removes everything not protected.
	 */
	public void updateCollection(Collection<? extends E> newCollection,
			Collection<? extends E> protectedValues) {
		if (newCollection == null) {
			newCollection = new HashSet<E>();
		}
		HashSet<N> currentSet = new HashSet<N>();
		currentSet.addAll(map.keySet());
		for (E dto : new HashSet<E>(newCollection)) {
			// add the object or the id into the set
			if (currentSet.contains(dto.getNumberId())) {
				// For an owned, modified object, add replaces the stored object with this one.
				if (dto.isModified() && ownsTheObjects) {
					// update the values on objects of the list
					add(dto);
				}
				currentSet.remove(dto.getNumberId());
			} else {
				// An owning collection stores the object itself; otherwise only its id is kept and
				// loaded later.
				if (ownsTheObjects) {
					add(dto);
				} else {
					addId(dto.getNumberId());
				}
			}
		}

		for (E dto : protectedValues) {
			// remove from the set all the protected objects
			if (currentSet.contains(dto.getNumberId())) {
				currentSet.remove(dto.getNumberId());
			}
		}

		// remove all remaining objects
		for (Iterator<N> it = currentSet.iterator(); it.hasNext();)
			removeById(it.next());
	}

	public Class<?> getDtoClass() {
		return dtoClass;
	}

	@SuppressWarnings("unchecked")
	public <EL extends E> Collection<EL> findElements(
			DTOFinderListener<E> listener) throws DTOFindException {
		// Each element is resolved through the iterator, so id-only entries are loaded before the
		// listener sees them; loader failures surface as RuntimeException, listener failures as
		// DTOFindException.
		Collection<EL> result = new ArrayList<EL>();
		Iterator<E> it = iterator();
		while (it.hasNext()) {
			E dto = it.next();
			if (listener.isValid(dto)) {
				result.add((EL) dto);
			}
		}
		return result;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
