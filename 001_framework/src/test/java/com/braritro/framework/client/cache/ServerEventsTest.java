/*
 * Checks that a ServerEventListener subscribed to a JMS topic applies cache events to the client
 * cache map, and that it survives a broker restart. setUp starts an ActiveMQ broker inside the JVM
 * on a free port. It builds a JNDI context that points at the broker and names the event topic,
 * then installs a LocalSessionManager whose cache map both the listener and the assertions use.
 * Events go out through the same context and arrive asynchronously, so every check after a publish
 * polls with eventually instead of asserting at once.
 */
package com.braritro.framework.client.cache;

import com.braritro.framework.cache.client.CacheEvent;
import com.braritro.framework.cache.client.CacheObject;
import com.braritro.framework.cache.client.DTOCacheObject;
import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.framework.client.base.DTOCollectionsTest.Item;
import com.braritro.framework.client.impl.LocalSessionManager;
import com.braritro.framework.events.client.BrariTroServerEvent;

import java.io.Serializable;
import java.net.URI;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

/**
 * Server events from a real JMS broker, ActiveMQ run in this JVM, reached through its own JNDI
 * context as the application server's context would give them.
 */
public class ServerEventsTest extends TestCase
{
	private BrokerService broker;
	private int port;
	private Context context;
	private LocalSessionManager manager;
	/**
	 * The installed session manager's own map, so entries put here are the ones the listener
	 * changes.
	 */
	private Map<CacheObject, CacheValue> cache;

	private void startBroker(int onPort) throws Exception
	{
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setBrokerName("events");
		// Port 0 lets the system pick a free port; the bound port is then read again after start
		// so that the restart test can reopen the same address.
		port = broker.addConnector("tcp://127.0.0.1:" + onPort).getConnectUri().getPort();
		broker.start();
		port = new URI(broker.getTransportConnectors().get(0).getPublishableConnectString()).getPort();
	}

	@Override
	protected void setUp() throws Exception
	{
		// ActiveMQ deserializes ObjectMessage payloads only from allowed packages, and "*" lets
		// the test's event classes through.
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "*");
		startBroker(0);
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		env.put(Context.PROVIDER_URL, "tcp://127.0.0.1:" + port);
		// ActiveMQ's JNDI factory creates a topic for each "topic.<name>" property, so looking up
		// the listener's topic name gives the physical topic EventProcessTopic.
		env.put("topic." + ServerEventListener.EVENT_TOPIC, "EventProcessTopic");
		context = new InitialContext(env);
		manager = LocalSessionManager.install();
		cache = manager.getCacheMap();
	}

	@Override
	protected void tearDown() throws Exception
	{
		broker.stop();
	}

	private void publish(Serializable event) throws Exception
	{
		// Each publish opens its own connection and closes it in finally, so a publish after a
		// broker restart never reuses a connection the restart closed.
		Connection connection = ((ConnectionFactory) context.lookup("ConnectionFactory")).createConnection();
		try
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer((Topic) context.lookup(ServerEventListener.EVENT_TOPIC)).send(session.createObjectMessage(event));
		}
		finally
		{
			connection.close();
		}
	}

	/**
	 * Polls every 100 ms for up to 30 s; fail throws, which ends the loop with the reason given in
	 * what.
	 */
	private static void eventually(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds())
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	private void fill()
	{
		// Clears the map first so that each test starts from exactly three known entries: two
		// Items and one String.
		cache.clear();
		cache.put(new CacheObject(1, Item.class), new CacheValue<Object>(new Item(1)));
		cache.put(new CacheObject(2, Item.class), new CacheValue<Object>(new Item(2)));
		cache.put(new CacheObject(3, String.class), new CacheValue<Object>("three"));
	}

	public void testCacheEventsUpdateAndResetTheCache() throws Exception
	{
		ServerEventListener listener = new ServerEventListener(cache, context);
		fill();
		DTOCacheObject.putCacheObject(5, Item.class, new Item(5));
		DTOCacheObject.putCacheObject(6, String.class, "six");
		// An Item stored under its superclass key IntegerIdDTO, which the later RESET_CACHE for
		// Item is expected to clear as well.
		cache.put(new CacheObject(7, IntegerIdDTO.class), new CacheValue<Object>(new Item(7)));
		publish(new CacheEvent(CacheEvent.MODIFY_BEAN, Item.class, new Item(1), 1));
		// A modified bean keeps its key with a null value, so containsKey tells a dropped value
		// apart from a removed entry.
		eventually("modified item dropped", () -> cache.containsKey(new CacheObject(1, Item.class)) && cache.get(new CacheObject(1, Item.class)) == null);
		assertNotNull(cache.get(new CacheObject(2, Item.class)));

		HashSet<BrariTroServerEvent> events = new HashSet<BrariTroServerEvent>();
		events.add(new CacheEvent(CacheEvent.RESET_CACHE, Item.class, null, 2));
		events.add(new BrariTroServerEvent("other", "notACacheEvent", null, 3));
		// Both events travel in one message as a set; the event that is not a cache event must not
		// stop the RESET_CACHE from being applied.
		publish(events);
		eventually("items and their superclass's entries reset", () -> cache.get(new CacheObject(2, Item.class)) == null && cache.get(new CacheObject(7, IntegerIdDTO.class)) == null);
		// Resetting Item leaves entries of other types in place.
		assertNotNull(cache.get(new CacheObject(3, String.class)));

		// A RESET_CACHE with a null class empties the whole map.
		publish(new CacheEvent(CacheEvent.RESET_CACHE, null, null, 4));
		eventually("whole cache reset", () -> cache.isEmpty());
		listener.detachFromEventTopic();
	}

	public void testListenerReconnectsWhenTheBrokerComesBack() throws Exception
	{
		ServerEventListener listener = new ServerEventListener(cache, context);
		broker.stop();
		broker.waitUntilStopped();
		// The listener reports the lost connection to the installed session manager, which counts
		// it.
		eventually("connection lost", () -> manager.connectionLost == 1);
		// Restarts on the same port, so the listener's reconnect finds the broker at the address
		// it already knows.
		startBroker(port);
		eventually("connection restored", () -> manager.connectionRestored == 1);
		// The map is filled only after the reconnect, so only an event received over the restored
		// connection can clear item 2.
		fill();
		publish(new CacheEvent(CacheEvent.REMOVE_BEAN, Item.class, new Item(2), 5));
		eventually("removed item dropped after the reconnect", () -> cache.containsKey(new CacheObject(2, Item.class)) && cache.get(new CacheObject(2, Item.class)) == null);
		listener.detachFromEventTopic();
	}
}
