/*
 * Implemented by objects that write themselves to a SerializableNode and read themselves back from
 * one.
 */
package com.braritro.framework.client.base;

public interface SerializableObject {
	void serialize(SerializableNode inNode) throws SerializationException;

	void deserialize(SerializableNode inNode) throws SerializationException;
}
