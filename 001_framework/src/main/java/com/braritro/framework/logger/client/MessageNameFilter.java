/*
 * Serializable pair of a name and an include flag, held in MessageQueryFilter's name filters.
 */
package com.braritro.framework.logger.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class MessageNameFilter implements Serializable {
	public String name;
	public boolean include;
}
