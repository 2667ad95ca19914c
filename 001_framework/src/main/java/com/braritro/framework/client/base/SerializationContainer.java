/*
 * A SerializableNode that also keeps named root nodes and reads, writes or clears its contents as
 * a whole.
 */
package com.braritro.framework.client.base;

import java.io.IOException;

public interface SerializationContainer extends SerializableNode {
	SerializableNode createRootNode(String inName);

	SerializableNode getRootNode(String inName);

	void read();

	void write() throws IOException;

	void clear();
}
