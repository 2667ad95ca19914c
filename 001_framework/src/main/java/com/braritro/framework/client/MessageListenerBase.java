/*
 * Base for JMS listeners that subscribe themselves to a topic looked up in a naming context and
 * keep that subscription alive. The constructor attaches straight away. A connection error caused
 * by an IOException reports the loss to the session manager, tears down the connection, session
 * and consumer, and schedules a ReconnectEventListener. That task retries every 10 seconds until
 * attaching succeeds, or until the session manager reports the connection closed after more than
 * four failures. Subclasses supply onMessage and can recreate or remove topics through the JBoss
 * destination manager MBean.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.base.ClientApplication;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.management.ObjectName;
import javax.naming.Context;

import org.apache.log4j.Logger;
import org.jboss.jmx.adaptor.rmi.RMIAdaptor;

public abstract class MessageListenerBase implements MessageListener {

	private static final Logger LOGGER = Logger.getLogger(MessageListenerBase.class);	
	
	private String topicName;
	private Session session;
	private Connection connection;
	private MessageConsumer subscriber;
	private Context context;
	
	public MessageListenerBase(Context context, String topicName) {
		this.topicName = topicName;
		this.context = context;
		// A failed first attach is only logged; nothing schedules a reconnect from here.
		try {
			// Subscribe this listener to the given topic
			attachToEventTopic(context, topicName);
		} catch (Exception ex) {
			LOGGER.error("Error while initializing topic connection", ex);
		}
	}
	
	/**
	 * A single-thread scheduler shared by the exception listener and each retry, so reconnect
	 * attempts run one at a time.
	 */
	private ScheduledExecutorService reconnectService = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Count of consecutive failed reconnect attempts, reset to 0 on success.
	 */
	private int reconnect = 0;
	
	class ReconnectEventListener implements Runnable {
		
		private Context context;
		
		ReconnectEventListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			// The count rises before each try, so the fifth failure in a row is the first to ask
			// the session manager. If connectionClosed returns true, retrying stops; otherwise the
			// next attempt follows in 10 seconds.
			reconnect++;
			try {
				attachToEventTopic(context, topicName);
				reconnect = 0;
				ClientApplication.getSessionManager().connectionRestored();
			} catch (Exception ex) {
				// Resources created by the failed attempt are closed before the next try.
				detachFromTopic();
				if (reconnect > 4) {
					if (ClientApplication.getSessionManager().connectionClosed()) {
						return;
					}
				}
				reconnectService.schedule(new ReconnectEventListener(context), 10, TimeUnit.SECONDS);
			}
		}
		
	}
	
	protected void attachToEventTopic(final Context context, String topicName) throws Exception {
		// Get a connection factory and create a connection
		ConnectionFactory tcf = (ConnectionFactory) context.lookup("ConnectionFactory");
		connection = tcf.createConnection();
		connection.setExceptionListener(new ExceptionListener() {
			@Override
			public void onException(JMSException exception) {
				// Only errors caused by an IOException are handled: the connection is gone then,
				// even where the session could still be recovered, so the loss is reported and a
				// full reconnect follows after 2 seconds.
				if (exception instanceof JMSException && exception.getCause() instanceof IOException) {
					ClientApplication.getSessionManager().connectionLost();
					detachFromTopic();
					reconnectService.schedule(new ReconnectEventListener(context), 2, TimeUnit.SECONDS);
				}				
			}
		});

		// Create session, resolve destination, and create subscriber
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Find our destination
		Topic topic = (Topic) context.lookup(topicName);

		// Start message delivery
		connection.start();

		// Subscribe to the topic
		subscriber = session.createConsumer(topic);
		// Registering this object makes the JMS provider call onMessage for each message that
		// arrives on the topic.
		subscriber.setMessageListener(this);
	}

	/**
	 * Each resource is closed in its own try, so one failure does not stop the others, and a field
	 * is set to null only when its close succeeds. The exception listener is cleared first, so
	 * errors raised while closing are not passed to it.
	 */
	protected void detachFromTopic() {
		try {
			if (connection != null) {
				connection.setExceptionListener(null);
			}
		} catch (JMSException ex) {
			LOGGER.error("Error while detaching topic listener", ex);
		}
		try {
			if (subscriber != null) {
				subscriber.close();
				subscriber = null;
			}
		} catch (JMSException ex) {
			LOGGER.error("Error while detaching topic listener", ex);
		}
		try {
			if (session != null) {
				session.close();
				session = null;
			}
		} catch (JMSException ex) {
			LOGGER.error("Error while detaching topic listener", ex);
		}
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (JMSException ex) {
			LOGGER.error("Error while detaching topic listener", ex);
		}
	}	
	
	/**
	 * Destroys any topic with this name through the DestinationManager MBean, printing and
	 * ignoring any failure there, then creates the topic again. A failure of the create call
	 * propagates to the caller.
	 */
	protected void createTopic(String jmsName) throws Exception {
		RMIAdaptor server = (RMIAdaptor) context.lookup("jmx/invoker/RMIAdaptor");
		ObjectName name = new ObjectName("jboss.mq:service=DestinationManager");
		try {
			server.invoke(name, "destroyTopic", new Object[]{jmsName}, new String[]{"java.lang.String"});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		server.invoke(name, "createTopic", new Object[]{jmsName}, new String[]{"java.lang.String"});
	}

	/**
	 * A failure of the destroy invocation is ignored; only the lookup and the ObjectName
	 * construction can throw from here.
	 */
	protected void destroyTopic(String queueName) throws Exception {
		RMIAdaptor server = (RMIAdaptor) this.context.lookup("jmx/invoker/RMIAdaptor");
		ObjectName name = new ObjectName("jboss.mq:service=DestinationManager");
		try {
			server.invoke(name, "destroyTopic", new Object[]{queueName}, new String[]{"java.lang.String"});
		} catch (Exception ex) {
		}
	}
	

}
