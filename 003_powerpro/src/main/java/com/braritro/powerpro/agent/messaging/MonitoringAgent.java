/*
 * Runs one reader thread for its whole life and a writer thread for each connection. Each side
 * closes the socket when it fails, which ends the other side. The reader then waits for the
 * writer, fires the loss event and sleeps before connecting again. The volatile fields stopped and
 * socket let stopAgent, running on another thread, end the loop and unblock a pending read.
 */
package com.braritro.powerpro.agent.messaging;

import com.braritro.powerpro.agent.BaseServerProperties;
import com.braritro.powerpro.internet.mserver.queue.BaseThread;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.internet.mserver.queue.QueueObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.picocontainer.annotations.Inject;

/**
 * The agent's TCP link to the management server, at the address and port of the options, in
 * BaseThread's framing. Everything posted to the message queue is sent and then confirmed; a
 * message that cannot be sent goes back to the queue, so nothing is lost while the server is away.
 * Every object the server sends goes to the message distributor. After a lost connection the
 * agent tells its listeners and connects again after a pause; they hear of every connection after
 * the first.
 */
public class MonitoringAgent extends BaseThread implements MessagingAgent
{
	private static final Logger LOGGER = Logger.getLogger(MonitoringAgent.class.getName());

	/** Pause before connecting again, in milliseconds. */
	static final long RECONNECT_PAUSE = 5000;
	/** Pause between two looks into an empty queue, in milliseconds. */
	private static final long QUEUE_POLL = 100;

	@Inject
	private BaseServerProperties properties;
	@Inject
	private MessageQueue messageQueue;
	@Inject
	private MessageDistributor messageDistributor;

	private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	private volatile boolean stopped;
	/**
	 * The socket of the connection in progress, kept so that stopAgent can close it. It is null
	 * before the first connection and after each loss.
	 */
	private volatile Socket socket;

	public MonitoringAgent()
	{
		super("Monitoring agent");
		// A daemon thread does not keep the JVM running after the rest of the program has ended.
		setDaemon(true);
	}

	public void addConnectionListener(ConnectionListener listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	/**
	 * Called by the container's lifecycle after injection, so the injected fields are set before
	 * the thread reads them.
	 */
	@PostConstruct
	public void startAgent()
	{
		start();
	}

	@PreDestroy
	public void stopAgent()
	{
		// The flag is set before the interrupt so that a thread woken from sleep or join sees it
		// and returns. Closing the socket makes a blocked read throw, which ends readMessages. The
		// socket may still be null here, which closeSocket tolerates.
		stopped = true;
		interrupt();
		closeSocket(socket);
	}

	@Override
	public void run()
	{
		// False until the first connection succeeds, so the initial connect fires no event. Only
		// later connections fire connectionReestablished.
		boolean connectedBefore = false;
		while (!stopped)
		{
			Socket current = null;
			try
			{
				current = new Socket();
				current.connect(new InetSocketAddress(properties.getServerAddress(), properties.getServerPort()));
				socket = current;
				// The connection's streams are handed to the inherited BaseThread state. Both
				// readMessages and the QueueWriter's writeObject use that state.
				setInputStream(current.getInputStream());
				setOutputStream(current.getOutputStream());
				LOGGER.info(String.format("Connected to the management server %1$s:%2$d", properties.getServerAddress(), properties.getServerPort()));
				if (connectedBefore)
					fireConnectionEvent(true);
				connectedBefore = true;
				// A new writer is started for each connection and is bound to that socket. It
				// stops as soon as this socket is closed.
				Thread writer = new Thread(new QueueWriter(current), "Monitoring agent writer");
				writer.setDaemon(true);
				writer.start();
				try
				{
					readMessages();
				}
				finally
				{
					// The socket is closed before the join. The writer then sees isClosed on its
					// next loop, or fails its write, so the join returns. Both threads have
					// finished with the streams before the next connection replaces them.
					closeSocket(current);
					writer.join();
				}
			}
			catch (IOException ex)
			{
				// Errors from connect or read are logged unless stopAgent caused them by closing
				// the socket.
				if (!stopped)
					LOGGER.log(Level.WARNING, String.format("Management server connection: %1$s", ex.getMessage()));
			}
			catch (InterruptedException ex)
			{
				return;
			}
			finally
			{
				closeSocket(current);
			}
			if (stopped)
				return;
			// socket equals current only when this attempt connected. The loss event therefore
			// fires once per connection that was made. Failed retries after a loss find socket
			// null and fire nothing. For example, a connection drops, then two connect attempts
			// are refused: one lost event, then silence until a connect succeeds.
			if (connectedBefore && socket == current)
			{
				socket = null;
				fireConnectionEvent(false);
			}
			try
			{
				// An interrupt from stopAgent during the pause ends the thread at once.
				sleep(RECONNECT_PAUSE);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
	}

	private void readMessages() throws IOException
	{
		// Returns normally only once stopped is set. Otherwise it ends with the IOException that
		// the closed or failed socket raises.
		while (!stopped)
		{
			Object message = readObject();
			// Every readObject is followed by checkForMore, the same pairing the test's ServerEnd
			// uses. A null result is not distributed. Distribution runs on this thread, so a slow
			// listener delays the next read.
			checkForMore();
			if (message != null)
				messageDistributor.distributeMessage(message);
		}
	}

	private void fireConnectionEvent(boolean reestablished)
	{
		List<ConnectionListener> listeners;
		synchronized (connectionListeners)
		{
			// A snapshot taken under the lock, so a listener may add listeners while it is being
			// notified. A failing listener is logged and the others are still told.
			listeners = new ArrayList<ConnectionListener>(connectionListeners);
		}
		for (ConnectionListener listener : listeners)
		{
			try
			{
				if (reestablished)
					listener.connectionReestablished();
				else
					listener.connectionLost();
			}
			catch (RuntimeException ex)
			{
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Accepts null and swallows errors from close. A second close on the same socket does nothing.
	 */
	private static void closeSocket(Socket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException ex)
			{
			}
		}
	}

	/**
	 * Sends the queue's messages over one connection until it fails or closes.
	 */
	class QueueWriter implements Runnable
	{
		private final Socket connection;

		QueueWriter(Socket connection)
		{
			this.connection = connection;
		}

		public void run()
		{
			try
			{
				// The reader thread may close the socket at any time. That ends this loop at its
				// next check.
				while (!connection.isClosed())
				{
					// A null result means the queue is empty right now, so the loop sleeps
					// QUEUE_POLL milliseconds before looking again.
					QueueObject message = messageQueue.popMessage(0);
					if (message == null)
					{
						Thread.sleep(QUEUE_POLL);
						continue;
					}
					try
					{
						writeObject(message.getSerializedObject(), false, false);
					}
					catch (IOException ex)
					{
						// A failed send puts the message back in the queue before the loop ends,
						// so the next connection sends it. A message is confirmed only after
						// writeObject returns without error.
						messageQueue.returnBackToQueue(message, 0);
						throw ex;
					}
					messageQueue.confirmMessage(message.getId());
				}
			}
			catch (InterruptedException ex)
			{
			}
			catch (Exception ex)
			{
				// If the connection is already closed, the error is expected shutdown noise and is
				// not logged.
				if (!connection.isClosed())
					LOGGER.log(Level.WARNING, String.format("Error while sending to the management server: %1$s", ex.getMessage()));
			}
			finally
			{
				// Closing here also ends the reader's blocking read, so a send failure leads to
				// the loss event and a reconnect.
				closeSocket(connection);
			}
		}
	}
}
