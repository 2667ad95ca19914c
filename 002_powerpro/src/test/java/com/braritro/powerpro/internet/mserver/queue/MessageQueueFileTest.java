/*
 * Checks MessageQueueFile, the queue kept in files under the directory given to setDbDirectory.
 * Each test starts with a fresh temporary directory. A queue reopened on the same directory gets
 * back the stored messages that were not confirmed. Messages come out highest priority first and
 * then in posting order, filtered by receiver, and expired ones are dropped. read turns a queue
 * object's bytes back into the posted value, and the database test reuses it.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

import org.jboss.serial.io.JBossObjectInputStream;

public class MessageQueueFileTest extends TestCase
{
	/**
	 * testFirstRunMakesItsDirectory changes this field, and open uses whatever it holds at the
	 * time.
	 */
	private File directory;
	private MessageQueueFile queue;

	@Override
	protected void setUp() throws Exception
	{
		directory = Files.createTempDirectory("queue").toFile();
		queue = open();
	}

	@Override
	protected void tearDown()
	{
		queue.close();
	}

	/**
	 * Returns a queue bound to the current directory; reopening the same directory is how the
	 * tests check what persists.
	 */
	private MessageQueueFile open() throws Exception
	{
		MessageQueueFile result = new MessageQueueFile();
		result.setDbDirectory(directory.getPath());
		return result;
	}

	static Object read(QueueObject object) throws Exception
	{
		// Uses JBossObjectInputStream, which must agree with how the queue serialized the posted
		// object.
		return new JBossObjectInputStream(new ByteArrayInputStream(object.getSerializedObject())).readObject();
	}

	private List<Object> drain(MessageQueue source, Integer receiver) throws Exception
	{
		List<Object> result = new ArrayList<Object>();
		// popMessages returns every waiting message for the receiver at once, in the same order
		// single pops would give.
		for (QueueObject object : source.popMessages(receiver))
			result.add(read(object));
		return result;
	}

	public void testMessagesComeOutByPriorityThenInOrder() throws Exception
	{
		// Creating a MessageQueueFile makes it the queue that getMessageQueue returns.
		assertSame(queue, MessageQueue.getMessageQueue());
		queue.postMessage("first", 0, 60, null, false);
		// Messages for receiver 0 and for null both come out for receiver 0; receiver 7's does
		// not.
		queue.postMessage("second", 0, 60, 0, false);
		// Integer.MAX_VALUE is the highest priority possible, so this message jumps ahead of the
		// others.
		queue.postMessage("urgent", Integer.MAX_VALUE, 60, null, false);
		queue.postMessage("other receiver", 0, 60, 7, false);
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("leases", 3);
		queue.postMessage(map, 0, 60, null, false);
		// A lifetime of 0 expires at once; the sleep below makes sure time has passed before
		// popping.
		queue.postMessage("expired", 0, 0, null, false);
		// containsHigPriorityMessages sees "urgent" now, and reports nothing once it has been
		// popped.
		assertTrue(queue.containsHigPriorityMessages(null));
		Thread.sleep(5);

		assertEquals("urgent", read(queue.popMessage(0)));
		assertFalse(queue.containsHigPriorityMessages(0));
		// Equal priorities keep posting order: "first", "second", then the map.
		assertEquals(Arrays.asList("first", "second", map), drain(queue, 0));
		assertNull(queue.popMessage(0));
		assertEquals(Arrays.asList("other receiver"), drain(queue, 7));
	}

	public void testUnconfirmedMessagesComeBackAfterAReload() throws Exception
	{
		// Only messages posted with true survive a reload; "kept" is popped below but never
		// confirmed.
		queue.postMessage("confirmed", 0, 60, null, true);
		queue.postMessage("kept", 5, 60, null, true);
		queue.postMessage("not remembered", 0, 60, null, false);
		queue.postMessage("returned", 0, 60, null, true);

		QueueObject kept = queue.popMessage(null);
		assertEquals("kept", read(kept));
		QueueObject confirmed = queue.popMessage(null);
		queue.confirmMessage(confirmed.getId());
		assertEquals("not remembered", read(queue.popMessage(null)));
		QueueObject returned = queue.popMessage(null);
		// A returned message can be popped again straight away.
		queue.returnBackToQueue(returned, 0);
		assertEquals("returned", read(queue.popMessage(null)));
		// After the reopen, the confirmed message and the unstored one are gone; "kept" and
		// "returned", both popped but unconfirmed, reload in priority order.
		queue.close();

		queue = open();
		QueueObject reloaded = queue.popMessage(null);
		assertEquals(kept.getId(), reloaded.getId());
		assertEquals("kept", read(reloaded));
		assertEquals(Arrays.asList("returned"), drain(queue, null));
		// The static id counter continues past the ids loaded from disk.
		assertTrue(QueueObject.idGenerator > returned.getId());

		// Confirming after the reload removes "kept" for good, so the next reopen holds only
		// "returned".
		queue.confirmMessage(reloaded.getId());
		queue.close();
		queue = open();
		assertEquals(Arrays.asList("returned"), drain(queue, null));
	}

	public void testClosedQueueDropsPosts() throws Exception
	{
		// Once closed, the queue drops posts and its pops return nothing; they do not throw.
		queue.close();
		queue.postMessage("dropped", 0, 60, null, true);
		assertNull(queue.popMessage(null));
		assertTrue(queue.popMessages(null).isEmpty());
		// The confirm runs on its own thread, so a confirm that blocks on a closed queue cannot
		// hang the test; it must finish within five seconds.
		Thread confirm = new Thread(() -> {
			try
			{
				queue.confirmMessage(1L);
			}
			catch (Exception ex)
			{
			}
		});
		confirm.start();
		confirm.join(5000);
		assertFalse(confirm.isAlive());
	}

	public void testFirstRunMakesItsDirectory() throws Exception
	{
		queue.close();
		// A nested directory that does not exist yet; the queue creates it on first use, and a
		// message stored there survives a reopen.
		directory = new File(directory, "new/queue");
		queue = open();
		queue.postMessage("kept", 0, 60, null, true);
		queue.close();
		queue = open();
		assertEquals("kept", read(queue.popMessage(null)));
	}

	public void testMessageOverThe32MBKeepsItsBytesWhenNotStored() throws Exception
	{
		// A 33 MB array posted without storing comes back with its full length.
		queue.postMessage(new byte[33 * 1024 * 1024], 0, 60, null, false);
		assertEquals(33 * 1024 * 1024, ((byte[]) read(queue.popMessage(null))).length);
	}
}
