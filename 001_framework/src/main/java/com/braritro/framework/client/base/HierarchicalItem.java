/*
 * Named item that can also give its parent item and its full name.
 */
package com.braritro.framework.client.base;

public interface HierarchicalItem <T extends NumberIdDTO, PK extends Number> extends NamedItem<PK>
{
	public T getParentItem() throws Exception;
	public String getFullName() throws Exception;
}
