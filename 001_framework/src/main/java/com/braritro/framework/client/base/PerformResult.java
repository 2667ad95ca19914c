/*
 * Holds a result object and a success flag, both set only in the constructor.
 */
package com.braritro.framework.client.base;

public class PerformResult {
	private Object result;
	private boolean succesfull;

	public PerformResult(Object inResult, boolean inSuccesfull) {
		result = inResult;
		succesfull = inSuccesfull;
	}

	public boolean isSuccesfull() {
		return succesfull;
	}

	public Object getResult() {
		return result;
	}
}
