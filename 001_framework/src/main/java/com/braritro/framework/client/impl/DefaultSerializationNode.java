/*
 * A named tree node holding child nodes and key-value pairs in hash maps, so names and keys are
 * unique and unordered.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.base.SerializableNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Default implementation of Serializable node
 */
public class DefaultSerializationNode implements SerializableNode
{
	private static final long serialVersionUID = -8597850983263814155L;
	
	protected String m_name;
	protected HashMap<String, SerializableNode> m_childs;
	protected HashMap<String, Object> m_values;
	
	{
		// The instance initializer runs for both constructors, so the maps are never null; the
		// no-argument one leaves the name null.
		m_childs=new HashMap<String, SerializableNode>();
		m_values=new HashMap<String, Object>();
	}

	public DefaultSerializationNode()
	{
		
	}
	
	public DefaultSerializationNode(String name)
	{
		m_name=name;
	}
	
	@Override
	public SerializableNode getChild(String name)
	{
		return m_childs.get(name);
	}
	
	@Override
	public Collection getChilds()
	{
		// Returns a live view of the map: later changes show through it, and removals through it
		// remove children.
		return m_childs.values();
	}

	@Override
	public Set<String> getChildNames() {
		return m_childs.keySet();
	}

	@Override
	public void setName(String name)
	{
		m_name=name;
	}

	@Override
	public String getName()
	{
		return m_name;
	}

	@Override
	public Object getValue(String key)
	{
		return m_values.get(key);
	}

	@Override
	public void putValue(String key, Object value)
	{
		m_values.put(key, value);
	}

	@Override
	public SerializableNode createChild(String name)
	{
		// An existing child with the same name is replaced.
		DefaultSerializationNode node=new DefaultSerializationNode(name);
		m_childs.put(name, node);
		return node;
	}

	@Override
	public void makeAsNode(SerializableNode node) 
	{
		// Merges rather than replaces: entries whose keys the source lacks remain, and child nodes
		// are shared by reference, not copied.
		m_name=node.getName();
		for(String childName:node.getChildNames())
		{
			m_childs.put(childName, node.getChild(childName));
		}
		for(String valueKey:node.getValueKeys())
		{
			m_values.put(valueKey, node.getValue(valueKey));
		}
	}
	
	public Set<String> getValueKeys()
	{
		return m_values.keySet();
	}

	@Override
	public SerializableNode removeChildNode(String name) {
		return m_childs.remove(name);
	}
}
