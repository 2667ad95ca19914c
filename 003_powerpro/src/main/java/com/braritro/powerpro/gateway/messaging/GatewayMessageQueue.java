/*
 * Gives the inherited message queue file a storage directory named messaging under the configured
 * database directory, creating it when absent, once injection has supplied the server properties.
 */
package com.braritro.powerpro.gateway.messaging;

import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.internet.mserver.queue.MessageQueueFile;

import java.io.File;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class GatewayMessageQueue extends MessageQueueFile {

	@Inject
	private ServerProperties properties;

	@PostConstruct
	public void start() throws Exception {
		String directoryName = properties.getDbDirectory() + System.getProperty("file.separator")
				+ "messaging";
		File messageQueueDirectory = new File(directoryName);
		if (!messageQueueDirectory.exists()) {
			messageQueueDirectory.mkdirs();
		}
		setDbDirectory(directoryName);
	}

}
