/*
 * Runs one shared scenario against both stores, then reopens each store. The reopened store must
 * find the data saved before. For the files, an unreadable file is skipped. For the database, an
 * idle handle is closed and a later use still works.
 */
package com.braritro.powerpro.agent.persistance;

import com.braritro.powerpro.agent.BaseServerProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import junit.framework.TestCase;

public class PersistenceTest extends TestCase
{
	private BaseServerProperties properties;

	@Override
	protected void setUp() throws Exception
	{
		properties = new BaseServerProperties();
		// Each test gets an empty temporary database directory, so the first key is always 1.
		properties.setArgs(new String[] { "-d", Files.createTempDirectory("persistence").toString() });
	}

	/** What both stores do: add, find, update, remove, and their refusals. */
	private void exercise(Persistence persistence) throws Exception
	{
		persistence.registerTable("subscriber", Subscriber.class, new AutoincrementPK(Long.class));
		Long first = persistence.nextPrimaryKey(Subscriber.class);
		assertEquals(Long.valueOf(1), first);
		persistence.addEntity(new Subscriber(first, "alice"));
		persistence.addEntity(new Subscriber((Long) persistence.nextPrimaryKey(Subscriber.class), "bob"));
		try
		{
			// A second entity with an existing key must be refused.
			persistence.addEntity(new Subscriber(first, "mallory"));
			fail();
		}
		catch (PersistanceException ex)
		{
		}
		assertEquals("alice", persistence.findByPrimaryKey(Subscriber.class, first).getName());
		Collection<Subscriber> bobs = persistence.findEntities(Subscriber.class, subscriber -> subscriber.getName().equals("bob"));
		assertEquals(1, bobs.size());
		assertEquals(Long.valueOf(2), bobs.iterator().next().getId());

		persistence.updateEntity(new Subscriber(first, "alice smith"));
		assertEquals("alice smith", persistence.findByPrimaryKey(Subscriber.class, first).getName());
		// Removal needs only the key. The name given here plays no part in the outcome the test
		// expects.
		persistence.removeEntity(new Subscriber(2L, "bob"));
		try
		{
			persistence.findByPrimaryKey(Subscriber.class, 2L);
			fail();
		}
		catch (FinderException ex)
		{
		}
		try
		{
			// An entity without a key must be refused.
			persistence.addEntity(new Subscriber(null, "nobody"));
			fail();
		}
		catch (PersistanceException ex)
		{
		}
		assertEquals(1, persistence.findAll(Subscriber.class).size());
	}

	public void testEntitiesInFiles() throws Exception
	{
		exercise(new FilePersistence(properties));
		// The files are named after the table and the key, one file per entity. Removing an entity
		// deletes its file.
		File table = new File(properties.getDbDirectory(), "database/subscriber_1.xml");
		assertTrue(Files.readString(table.toPath()).contains("alice smith"));
		assertFalse(new File(properties.getDbDirectory(), "database/subscriber_2.xml").exists());
		// A file that cannot be read is skipped, and the others are still loaded
		Files.writeString(new File(properties.getDbDirectory(), "database/subscriber_0.xml").toPath(), "<?xml version=\"1.0\"?><java><object");

		FilePersistence reloaded = new FilePersistence(properties);
		reloaded.registerTable("subscriber", Subscriber.class, new AutoincrementPK(Long.class));
		assertEquals("alice smith", reloaded.findByPrimaryKey(Subscriber.class, 1L).getName());
		assertEquals(1, reloaded.findAll(Subscriber.class).size());
		// The reloaded generator must not hand out 1 again, or this add would fail as a duplicate.
		reloaded.addEntity(new Subscriber((Long) reloaded.nextPrimaryKey(Subscriber.class), "carol"));
	}

	public void testEntitiesInOrientDB() throws Exception
	{
		NoSQLDatabasePersistence persistence = new NoSQLDatabasePersistence(properties);
		exercise(persistence);
		assertTrue(new File(properties.getDbDirectory(), "database").isDirectory());

		// A thread of its own opens the database again, and finds what the first one stored.
		final Persistence reloaded = new NoSQLDatabasePersistence(properties);
		// The slots hold the name and the count, or the exception thrown in the other thread. The
		// assertion below then shows that exception.
		final Object[] found = new Object[2];
		Thread reader = new Thread(() -> {
			try
			{
				reloaded.registerTable("subscriber", Subscriber.class, new AutoincrementPK(Long.class));
				found[0] = reloaded.findByPrimaryKey(Subscriber.class, 1L).getName();
				found[1] = reloaded.findAll(Subscriber.class).size();
			}
			catch (Exception ex)
			{
				found[0] = ex;
			}
		});
		reader.start();
		reader.join();
		// found[1] was autoboxed to an Integer, so it equals the 1 in the expected list.
		assertEquals(Arrays.asList("alice smith", 1), Arrays.asList(found));

		// A handle idle for more than 10 s is closed by its timer; the next use opens another.
		for (long end = System.currentTimeMillis() + 20000; !persistence.lastUsed.isEmpty() && System.currentTimeMillis() < end;)
			Thread.sleep(500);
		// The wait polls every 500 ms for up to 20 s, and the loop stops as soon as lastUsed is
		// empty.
		assertTrue(persistence.lastUsed.isEmpty());
		persistence.addEntity(new Subscriber((Long) persistence.nextPrimaryKey(Subscriber.class), "carol"));
	}
}
