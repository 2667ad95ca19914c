/*
 * Keeps DTOCollection's id-keyed storage and adds an idList that fixes element order, so the same
 * DTOs can be reached by position. The overrides of internalAdd, addId, removeById and clear keep
 * idList in step with the map, and positional operations rearrange idList after the base
 * collection has done its part. Elements still load lazily through getById when read by index or
 * iterator.
 */
package com.braritro.framework.client.base;

import com.braritro.framework.client.exception.DTOFindException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DTOList<E extends NumberIdDTO<N>, N extends Number> extends 
		DTOCollection<E, N> implements List<E> {
	private ArrayList<N> idList = new ArrayList<N>();

	/**
	 * Walks idList; pk is the id last returned by next or previous, and remove and set act on it.
	 */
	class DTOListIterator implements ListIterator<E> {
		private ListIterator<N> idIterator;
		private N pk;

		DTOListIterator(ListIterator<N> idIterator) {
			this.idIterator = idIterator;
		}

		public boolean hasNext() {
			return idIterator.hasNext();
		}

		public E next() {
			pk = idIterator.next();
			try {
				return getById(pk);
			} catch (DTOFindException ex) {
				if (ex.getCause() instanceof InterruptedException) {
					throw new RuntimeException(ex.getCause());
				} else {
					throw new RuntimeException(ex.getLocalizedMessage(), ex);
				}
			}
		}

		public void remove() {
			// idList is already shortened through the iterator, so the base removeById is called
			// directly and DTOList's override does not remove the id a second time.
			idIterator.remove();
			DTOList.super.removeById(pk);
		}

		public boolean hasPrevious() {
			return idIterator.hasPrevious();
		}

		public E previous() {
			pk = idIterator.previous();
			try {
				return getById(pk);
			} catch (DTOFindException ex) {
				throw new RuntimeException(ex.getLocalizedMessage(), ex);
			}
		}

		public int nextIndex() {
			return idIterator.nextIndex();
		}

		public int previousIndex() {
			return idIterator.previousIndex();
		}

		/**
		 * pk is the last element returned, after next() or previous(). set and add change idList,
		 * so the id iterator is made again where it stood.
		 */
		public void set(E o) {
			int index = indexOfId(pk);
			// forward is true when the last move was next; e.g. after next returned index 1,
			// nextIndex is 2.
			boolean forward = index < nextIndex();
			DTOList.this.set(index, o);
			pk = getObjectId(o);
			// The set rewrote idList, which invalidates the old iterator; the new one is placed
			// and stepped once so its cursor and last-returned element match the old position.
			idIterator = idList.listIterator(forward ? index : index + 1);
			if (forward) {
				idIterator.next();
			} else {
				idIterator.previous();
			}
		}

		public void add(E o) {
			int cursor = nextIndex();
			int size = idList.size();
			DTOList.this.add(cursor, o);
			// The cursor moves past the inserted id only if the list grew; e.g. cursor 1 with size
			// going 3 to 4 gives a new iterator at 2. A duplicate leaves the cursor where it was.
			idIterator = idList.listIterator(cursor + idList.size() - size);
		}

	}

	public static <E extends NumberIdDTO<N>, N extends Number> DTOList<E, N> createDTOList(
			Class<E> dtoClass, Class<N> keyClass) {
		return new DTOList<E, N>(dtoClass);
	}

	public static <E extends NumberIdDTO<N>, N extends Number> DTOList<E, N> createDTOList(
			Class<E> dtoClass, Class<N> keyClass, BaseDTO owner) {
		return new DTOList<E, N>(dtoClass, owner);
	}

	public DTOList(Class dtoClass, BaseDTO owner) {
		super(dtoClass, owner);
	}

	public DTOList(Class dtoClass) {
		super(dtoClass);
	}

	public DTOList(Class dtoClass, BaseDTO owner, boolean ownsTheObjects) {
		super(dtoClass, owner, ownsTheObjects);
	}

	@Override
	protected boolean internalAdd(N id, E object) {
		// Records the id in order only when the base map had not seen it.
		if (super.internalAdd(id, object)) {
			idList.add(id);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean addId(N id) {
		if (id == null) {
			return false;
		} else {
			boolean changed = super.addId(id);
			if (changed) {
				idList.add(id);
			}
			return changed;
		}
	}

	@Override
	public boolean removeById(N id) {
		try {
			return super.removeById(id);
		} finally {
			// idList.remove gets the id as an object, so it removes its first occurrence rather
			// than an index.
			idList.remove(id);
		}
	}

	@Override
	public void clear() {
		super.clear();
		idList.clear();
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		int initialSize = this.size();
		for (Iterator<? extends E> it = c.iterator(); it.hasNext();) {
			this.add(index, it.next());
			// index advances even for an element already present, which is not inserted again.
			index++;
		}
		return initialSize != this.size();
	}

	public E get(int index) {
		N id = idList.get(index);
		try {
			return getById(id);
		} catch (DTOFindException ex) {
			throw new RuntimeException(ex.getLocalizedMessage(), ex);
		}
	}

	public N getId(int index) {
		return idList.get(index);
	}

	/**
	 * The old element is read with getFromMap true, and a lookup failure yields null; e.g. [1,2,3]
	 * with set(1, dto 4) becomes [1,3], then [1,4,3].
	 */
	public E set(int index, E element) {
		N resultId = idList.get(index);
		E result = null;
		try {
			result = getById(resultId, true);
		} catch (DTOFindException ex) {

		}
		removeById(resultId);
		add(index, element);
		return result;
	}

	/**
	 * add(E) appends a new id to idList, which is then moved to the index.
	 */
	public void add(int index, E element) {
		int size = idList.size();
		add(element);
		// Only a new id grows idList; e.g. [7,8] with add(0, dto 9) goes [7,8,9], then [9,7,8]. An
		// element already present keeps its place.
		if (idList.size() > size) {
			idList.add(index, idList.remove(size));
		}
	}

	public E remove(int index) {
		N id = idList.get(index);
		try {
			E result = getById(id, true);
			removeById(id);
			return result;
		} catch (DTOFindException ex) {
			throw new RuntimeException(ex.getLocalizedMessage(), ex);
		}
	}

	public int indexOf(Object o) {
		if (o == null) {
			return -1;
		} else {
			NumberIdDTO dto = (NumberIdDTO) o;
			// Looks up by real id only, so an object held under a temporary id gives -1.
			return idList.indexOf(dto.getNumberId());
		}
	}

	public int indexOfId(N id) {
		return idList.indexOf(id);
	}

	public int lastIndexOf(Object o) {
		NumberIdDTO dto = (NumberIdDTO) o;
		return idList.lastIndexOf(dto.getNumberId());
	}

	public ListIterator<E> listIterator() {
		return new DTOListIterator(idList.listIterator());
	}

	public Iterator<E> iterator() {
		return listIterator();
	}

	public ListIterator<E> listIterator(int index) {
		return new DTOListIterator(idList.listIterator(index));
	}

	public List<E> subList(int fromIndex, int toIndex) {
		// Builds a separate, owner-less list holding the range's ids; later changes do not carry
		// over in either direction.
		return new DTOSubList<E, N>(dtoClass, idList.subList(fromIndex, toIndex));
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] typedArray) {
		// Same as the base version, but in idList order.
		T[] array = (T[]) Array.newInstance(typedArray
				.getClass().getComponentType(), idList.size());

		int i = 0;
		ListIterator<E> it = listIterator();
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
}
