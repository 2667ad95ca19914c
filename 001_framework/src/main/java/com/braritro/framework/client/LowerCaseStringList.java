/*
 * An ArrayList that stores strings lower-cased and trimmed, and normalises arguments to contains
 * and remove the same way, so lookups ignore case and outer spaces.
 */
package com.braritro.framework.client;

import java.util.ArrayList;

public class LowerCaseStringList extends ArrayList<String> {

	public LowerCaseStringList() {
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
