/*
 * Checks the JDBC and DataSource variants of MessageQueueDatabase against a real table, recreated
 * from MESSAGES_QUEUE.sql before each test. A post with a last argument of true stores a row, and
 * with false the message lives only in memory. Pop takes the highest priority available to the
 * receiver, confirm removes the row, and returnBackToQueue puts a message back under the same id.
 * A new queue instance reloads unconfirmed rows. Commits are deferred, so the test waits before
 * reading the table directly; close writes pending posts and ends the queue's timer threads.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import junit.framework.TestCase;

import org.jnp.server.NamingBeanImpl;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The queue in the PostgreSQL database that .ci/run starts (database, user and password
 * "powerpro" on localhost, or the powerpro.jdbc.* system properties).
 */
public class MessageQueueDatabaseTest extends TestCase
{
	/**
	 * The properties are read once when the class loads, so they must be set before then.
	 */
	static final String URL = System.getProperty("powerpro.jdbc.url", "jdbc:postgresql://localhost:5432/powerpro");
	static final String USER = System.getProperty("powerpro.jdbc.user", "powerpro");
	static final String PASSWORD = System.getProperty("powerpro.jdbc.password", "powerpro");

	private MessageQueueDatabase queue;

	@Override
	protected void setUp() throws Exception
	{
		String schema;
		// The resource name is relative to MessageQueueDatabase's package, so the script is loaded
		// from beside that class.
		try (InputStream in = MessageQueueDatabase.class.getResourceAsStream("MESSAGES_QUEUE.sql"))
		{
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD); Statement statement = connection.createStatement())
		{
			// Dropping the table first gives each test an empty one, so the ids counted later come
			// only from that test.
			statement.execute("DROP TABLE IF EXISTS MESSAGES_QUEUE");
			statement.execute(schema);
		}
	}

	@Override
	protected void tearDown()
	{
		// A test can fail before it creates a queue; close runs only when one exists, so its timer
		// does not outlive the test.
		if (queue != null)
			queue.close();
	}

	private static List<Long> storedIds() throws Exception
	{
		List<Long> ids = new ArrayList<Long>();
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
				ResultSet rows = connection.createStatement().executeQuery("select ID from MESSAGES_QUEUE order by ID"))
		{
			while (rows.next())
				ids.add(rows.getLong(1));
		}
		return ids;
	}

	/** The queue commits a moment after its last change. */
	private static void waitForCommit() throws InterruptedException
	{
		// Long enough for the deferred commit; reading the table sooner could miss rows or see
		// rows that are about to be deleted.
		Thread.sleep(2500);
	}

	public void testQueueIsKeptInTheTable() throws Exception
	{
		queue = new MessageQueueJDBC(URL, USER, PASSWORD);
		// The arguments are the message, its priority, how long it stays valid, the receiver (null
		// names none) and whether it is stored.
		queue.postMessage("low", 0, 60, null, true);
		queue.postMessage("high", 5, 60, null, true);
		queue.postMessage("expiring", 9, 1, null, true);
		queue.postMessage("for receiver 3", 0, 60, 3, true);
		queue.postMessage("not remembered", 0, 60, null, false);
		waitForCommit();
		// Four rows: "not remembered" was posted with false and is never written.
		assertEquals(4, storedIds().size());

		// "high" (priority 5) comes out first; "expiring" (priority 9, lifetime 1) has lapsed
		// during the wait and is skipped.
		QueueObject high = queue.popMessage(null);
		assertEquals("high", MessageQueueFileTest.read(high));
		queue.confirmMessage(high.getId());
		QueueObject low = queue.popMessage(0);
		assertEquals("low", MessageQueueFileTest.read(low));
		// The message goes back under its own id, so the next pop returns it again.
		queue.returnBackToQueue(low, 0);
		assertEquals(low.getId(), queue.popMessage(0).getId());
		assertEquals("not remembered", MessageQueueFileTest.read(queue.popMessage(0)));
		// "for receiver 3" is still queued, but a pop for receiver 0 does not see it.
		assertNull(queue.popMessage(0));
		waitForCommit();
		// After the commit, confirmation has deleted the row.
		assertFalse(storedIds().contains(high.getId()));
		// Posted just before close; the reload below shows that close still writes it.
		queue.postMessage("posted at close", 0, 60, 4, true);
		queue.close();

		// The new instance reads back the stored rows: "low" was popped but never confirmed, so it
		// returns, and "not remembered" is gone.
		queue = new MessageQueueJDBC(URL, USER, PASSWORD);
		QueueObject reloaded = queue.popMessage(0);
		assertEquals(low.getId(), reloaded.getId());
		assertEquals("low", MessageQueueFileTest.read(reloaded));
		assertNull(queue.popMessage(0));
		assertEquals("for receiver 3", MessageQueueFileTest.read(queue.popMessage(3)));
		// The static id counter has moved past the loaded ids, so new messages do not reuse them.
		assertTrue(QueueObject.idGenerator > reloaded.getId());
		assertEquals("posted at close", MessageQueueFileTest.read(queue.popMessage(4)));
		queue.confirmMessage(reloaded.getId());
		queue.close();
		// Two rows remain, receiver 3's and the one posted at close, both popped but unconfirmed;
		// confirmation removed "low" and "high", and the expired row is gone as well.
		assertEquals(2, storedIds().size());
		// java.util.Timer names its threads "Timer-N"; each gets five seconds to end and must then
		// be dead, proving close stopped the queue's timers.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().startsWith("Timer-"))
				thread.join(5000);
			assertFalse(thread.getName(), thread.getName().startsWith("Timer-") && thread.isAlive());
		}
	}

	public void testQueueThroughTheCallersDataSource() throws Exception
	{
		// Starts an in-process JNDI naming server and points InitialContext at it, so a DataSource
		// can be bound and looked up by name.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		NamingBeanImpl naming = new NamingBeanImpl();
		naming.start();
		try
		{
			PGSimpleDataSource dataSource = new PGSimpleDataSource();
			dataSource.setURL(URL);
			dataSource.setUser(USER);
			dataSource.setPassword(PASSWORD);
			new InitialContext().bind("QueueDS", dataSource);

			// The queue receives only the JNDI name and gets its connections through the bound
			// DataSource.
			queue = new MessageQueueDatasource("QueueDS");
			queue.postMessage("through the data source", 0, 60, null, true);
			waitForCommit();
			assertEquals(1, storedIds().size());
			QueueObject message = queue.popMessage(0);
			assertEquals("through the data source", MessageQueueFileTest.read(message));
			queue.confirmMessage(message.getId());
			waitForCommit();
			assertTrue(storedIds().isEmpty());
		}
		finally
		{
			// Stopped in finally, so a failing assertion does not leave the naming server running
			// for later tests.
			naming.stop();
		}
	}
}
