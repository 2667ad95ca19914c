/*
 * Test entity keyed by a Long id: primaryKey returns that id, and updateFields copies only the
 * name from the other instance. The id of the object being updated is never touched by an update,
 * so its key stays as it was.
 */
package com.braritro.powerpro.agent.persistance;

/**
 * The tests' entity: a subscriber known by its id. It goes through its getters and setters, which
 * OrientDB's proxies of it intercept.
 */
public class Subscriber implements Entity<Subscriber, Long>
{
	private Long id;
	private String name;

	public Subscriber()
	{
	}

	public Subscriber(Long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public Long primaryKey()
	{
		return getId();
	}

	public void updateFields(Subscriber fillFrom)
	{
		setName(fillFrom.getName());
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
