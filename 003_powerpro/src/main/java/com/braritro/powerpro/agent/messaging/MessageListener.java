/*
 * A failing processMessage still gets its endProcessing call, but endProcessing is skipped when
 * beginProcessing throws.
 */
package com.braritro.powerpro.agent.messaging;

/**
 * Receives the objects of the classes it is registered for. Each object is handed over between
 * beginProcessing and endProcessing.
 */
public interface MessageListener
{
	void beginProcessing();

	void processMessage(Object message);

	void endProcessing();
}
