/*
 * Serializable tree node with named child nodes and named values. Children are made, fetched and
 * removed by name, and the current child and value names can be listed.
 */
package com.braritro.framework.client.base;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

@SuppressWarnings({"MethodOverloadsMethodOfSuperclass"})
public interface SerializableNode extends Serializable {
	SerializableNode getChild(String inName);

	SerializableNode removeChildNode(String inName);

	Collection getChilds();

	Set<String> getChildNames();

	void setName(String inName);

	String getName();

	Object getValue(String inName);

	void putValue(String inName, Object inValue);

	Set<String> getValueKeys();

	SerializableNode createChild(String inName);

	void makeAsNode(SerializableNode inNode);
}
