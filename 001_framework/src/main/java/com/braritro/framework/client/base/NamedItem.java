/*
 * Item exposing a name, a description and two number ids.
 */
package com.braritro.framework.client.base;

public interface NamedItem <PK extends Number> {
	public String getName();
	public PK getInternalId();
	public PK getId();
	public String getDescription();
}
