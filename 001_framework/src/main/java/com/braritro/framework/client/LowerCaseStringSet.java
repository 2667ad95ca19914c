/*
 * A HashSet that keeps strings lower-cased and trimmed, and normalises arguments to contains and
 * remove alike, so membership ignores case and outer spaces.
 */
package com.braritro.framework.client;

import java.util.HashSet;

public class LowerCaseStringSet extends HashSet<String> {

	public LowerCaseStringSet() {
		super();
	}

	public boolean add(String o) {
		return super.add(o.toLowerCase().trim());
	}

	public boolean contains(Object o) {
		return super.contains(((String)o).toLowerCase().trim());
	}

	public boolean remove(Object o) {
		return super.remove(((String) o).toLowerCase().trim());
	}
}
