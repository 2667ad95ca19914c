/*
 * Runs the agent in a container against a real local server socket. The test plays the server side
 * with BaseThread's framing. It checks one message in each direction, then closes the server. It
 * then checks that a loss is reported, that a message posted meanwhile waits in the queue, and
 * that the message is sent once the agent reconnects.
 */
package com.braritro.powerpro.agent.messaging;

import com.braritro.powerpro.agent.BaseServerProperties;
import com.braritro.powerpro.internet.mserver.queue.BaseThread;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.internet.mserver.queue.MessageQueueFile;
import com.braritro.powerpro.lan.mserver.FlowRequest;
import com.braritro.powerpro.lan.mserver.LeaseStopPacket;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jboss.serial.io.JBossObjectOutputStream;
import org.picocontainer.Characteristics;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.lifecycle.JavaEE5LifecycleStrategy;
import org.picocontainer.monitors.NullComponentMonitor;

public class MonitoringAgentTest extends TestCase
{
	/** The management server's end of the connection. */
	static class ServerEnd extends BaseThread
	{
		final Socket socket;

		ServerEnd(Socket socket) throws Exception
		{
			super("server end");
			this.socket = socket;
			setInputStream(socket.getInputStream());
			setOutputStream(socket.getOutputStream());
		}

		Object read() throws Exception
		{
			Object result = readObject();
			checkForMore();
			return result;
		}

		void send(Object value) throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The value is serialized before it is framed, so the agent's reader gets bytes it can
			// turn back into the object.
			JBossObjectOutputStream out = new JBossObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			writeObject(bytes.toByteArray(), false, false);
		}
	}

	static class Queue extends MessageQueueFile
	{
	}

	private DefaultPicoContainer container;
	private MessageQueue queue;
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private void startGatewaySide(int port) throws Exception
	{
		BaseServerProperties properties = new BaseServerProperties();
		properties.setArgs(new String[] { "-s", "127.0.0.1", "--server-port=" + port });
		Queue fileQueue = new Queue();
		// The queue stores its messages under a fresh temporary directory, so earlier runs leave
		// nothing behind.
		fileQueue.setDbDirectory(Files.createTempDirectory("messaging").toString());
		queue = fileQueue;

		container = new DefaultPicoContainer(new JavaEE5LifecycleStrategy(new NullComponentMonitor()), null);
		// CACHE makes each component a single instance, so the distributor and agent fetched here
		// are the ones wired into each other.
		container.as(Characteristics.CACHE).addComponent(BaseServerProperties.class, properties);
		container.as(Characteristics.CACHE).addComponent(MessageQueue.class, queue);
		container.as(Characteristics.CACHE).addComponent(MessageDistributor.class, MessageDistributorImpl.class);
		container.as(Characteristics.CACHE).addComponent(MessagingAgent.class, MonitoringAgent.class);
		container.getComponent(MessageDistributor.class).addMessageListener(LeaseStopPacket.class, new MessageListener()
		{
			public void beginProcessing()
			{
			}

			public void processMessage(Object message)
			{
				received.add(message);
			}

			public void endProcessing()
			{
			}
		});
		container.getComponent(MessagingAgent.class).addConnectionListener(new ConnectionListener()
		{
			public void connectionLost()
			{
				events.add("lost");
			}

			public void connectionReestablished()
			{
				events.add("reestablished");
			}
		});
		// Starting the container runs the @PostConstruct method, so the agent begins connecting
		// only after both listeners are registered.
		container.start();
	}

	@Override
	protected void tearDown()
	{
		container.stop();
		container.dispose();
		queue.close();
	}

	public void testMessagesCrossBothWaysAndSurviveALostConnection() throws Exception
	{
		// Port 0 picks a free port. The same port is bound again later so the agent can reconnect.
		ServerSocket server = new ServerSocket(0);
		int port = server.getLocalPort();
		startGatewaySide(port);

		queue.postMessage(new FlowRequest(), 0, 60, null, false);
		ServerEnd end = new ServerEnd(server.accept());
		assertTrue(end.read() instanceof FlowRequest);

		end.send(new LeaseStopPacket(42L, true));
		LeaseStopPacket stop = (LeaseStopPacket) received.poll(5, TimeUnit.SECONDS);
		assertEquals(Long.valueOf(42), stop.getLeaseId());
		// The first connection fires no event.
		assertNull(events.poll());

		end.socket.close();
		server.close();
		// Closing both the accepted socket and the listening socket makes the agent's read fail
		// and its retries be refused. The 10 s wait exceeds RECONNECT_PAUSE.
		assertEquals("lost", events.poll(10, TimeUnit.SECONDS));
		queue.postMessage("posted while away", 0, 60, null, true);

		server = new ServerSocket(port);
		end = new ServerEnd(server.accept());
		// The listening socket is bound again before the next retry, so accept gets the agent's
		// new connection.
		assertEquals("reestablished", events.poll(10, TimeUnit.SECONDS));
		// The message was kept in the queue while the agent was away and goes out on the new
		// connection.
		assertEquals("posted while away", end.read());
		end.socket.close();
		server.close();
	}
}
