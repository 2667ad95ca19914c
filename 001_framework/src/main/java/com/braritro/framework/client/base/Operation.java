/*
 * Contract for a reusable operation that callers run with perform and that reports back through a
 * PerformResult. It holds listeners of two kinds, OperationListener and PropertyChangeListener,
 * and values stored under string keys. Its initialization level is an int from the three constants
 * below.
 */
package com.braritro.framework.client.base;

import java.beans.PropertyChangeListener;

@SuppressWarnings({"ProcessedMethodNotPublicInspection"})
public interface Operation {

	// Levels 0, 1 and 2, in rising order by name.
	int NOT_INITIALIZED = 0;
	int INITIALIZED = 1;
	int FULLY_INITIALIZED = 2;

	int initializeRequirements();

	/**
	 * Метод вызывается перед повторным использованием данной операции
	 */
	void clean();

	Object getValue(String key);

	void putValue(String key, Object value);

	PerformResult perform(Object inParam);

	void addOperationListener(OperationListener listener);

	void removeOperationListener(OperationListener listener);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void clearPropertyChangeListeners();

	void finalizeInitialization(int requirements);

	<T extends Operation> T getRealInstance(Class<T> operationClass);

	Object getInputValue();

}
