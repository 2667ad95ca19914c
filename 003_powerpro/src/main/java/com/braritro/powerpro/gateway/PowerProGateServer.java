/*
 * Starts the gateway process. It first attaches a file handler and a console handler to the
 * com.braritro logger. It then registers every gateway component in a PicoContainer as a cached
 * single instance and starts it. The container resolves the dependencies between the registered
 * components and, through its lifecycle strategy, runs their @PostConstruct methods on start. If
 * logging setup fails, or if any registration or start step throws, the process exits with -1.
 * Otherwise a shutdown hook stops and disposes the container.
 */
package com.braritro.powerpro.gateway;

import com.braritro.powerpro.agent.BaseServerProperties;
import com.braritro.powerpro.agent.messaging.MessageDistributor;
import com.braritro.powerpro.agent.messaging.MessageDistributorImpl;
import com.braritro.powerpro.agent.messaging.MessagingAgent;
import com.braritro.powerpro.agent.messaging.MonitoringAgent;
import com.braritro.powerpro.gateway.arpping.ArPingPoolManager;
import com.braritro.powerpro.gateway.hotspot.HotSpot;
import com.braritro.powerpro.gateway.inactive.InactiveWebPage;
import com.braritro.powerpro.gateway.iproute.IPRoute;
import com.braritro.powerpro.gateway.iptables.IPSetMacFilter;
import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.gateway.messaging.GatewayMessageQueue;
import com.braritro.powerpro.gateway.pppoe.PPPoEProcessPacketThread;
import com.braritro.powerpro.gateway.syslog.ProcessPacketThread;
import com.braritro.powerpro.gateway.tc.Interfaces;
import com.braritro.powerpro.gateway.tc.filter.TCMacFilter;
import com.braritro.powerpro.gateway.tc.flow.TCFlow;
import com.braritro.powerpro.gateway.tc.flow.TCTrafficModelByFlow;
import com.braritro.powerpro.gateway.tc.monitor.TCClassMonitor;
import com.braritro.powerpro.gateway.tc.parser.TCScanner;
import com.braritro.powerpro.gateway.util.LinuxRuntime;
import com.braritro.powerpro.gateway.web.WebServer;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.syslog.server.SyslogPacketReceiver;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.picocontainer.Characteristics;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.lifecycle.JavaEE5LifecycleStrategy;
import org.picocontainer.monitors.NullComponentMonitor;

public class PowerProGateServer {

	public static void main(String[] args) {
		// Logging is configured before any component exists, so records logged during container
		// start already reach the two handlers.
		if (!configureDebugLog()) {
			System.exit(-1);
			return;
		}
		try {
			// JavaEE5LifecycleStrategy makes the container drive annotated lifecycle methods. The
			// null parent means no outer container is consulted when resolving dependencies.
			DefaultPicoContainer container = new DefaultPicoContainer(
					new JavaEE5LifecycleStrategy(new NullComponentMonitor()),
					null);

			// setup basic dependencies
			container.as(Characteristics.CACHE).addComponent(DefaultPicoContainer.class, container);
			container.as(Characteristics.CACHE).addComponent(LinuxRuntime.class);
			// The raw main arguments are registered under String[], which is where
			// ServerProperties.setArgs, marked @Inject, gets them.
			container.as(Characteristics.CACHE).addComponent(String[].class, args);
			// Components asking for BaseServerProperties receive ServerProperties. Because of
			// CACHE they all share one instance, so the options are parsed and verified once.
			container.as(Characteristics.CACHE).addComponent(BaseServerProperties.class, ServerProperties.class);
			// One ThreadGroup object is shared by every component that takes a ThreadGroup.
			container.as(Characteristics.CACHE).addComponent(ThreadGroup.class, new ThreadGroup("Lan gateway threads"));
			container.as(Characteristics.CACHE).addComponent(MessageQueue.class,GatewayMessageQueue.class);

			// create agents
			container.as(Characteristics.CACHE).addComponent(MessagingAgent.class, MonitoringAgent.class);
			container.as(Characteristics.CACHE).addComponent(MessageDistributor.class, MessageDistributorImpl.class);
			container.as(Characteristics.CACHE).addComponent(SyslogPacketReceiver.class);
			container.as(Characteristics.CACHE).addComponent(LeaseManager.class);
			container.as(Characteristics.CACHE).addComponent(IPRoute.class);
			container.as(Characteristics.CACHE).addComponent(Interfaces.class);
			container.as(Characteristics.CACHE).addComponent(ArPingPoolManager.class);
			container.as(Characteristics.CACHE).addComponent(ProcessPacketThread.class);
			container.as(Characteristics.CACHE).addComponent(PPPoEProcessPacketThread.class);

			container.as(Characteristics.CACHE).addComponent(TCMacFilter.class);
			container.as(Characteristics.CACHE).addComponent(IPSetMacFilter.class);
			// Requests for TCFlow resolve to the TCTrafficModelByFlow implementation.
			container.as(Characteristics.CACHE).addComponent(TCFlow.class, TCTrafficModelByFlow.class);
			container.as(Characteristics.CACHE).addComponent(TCClassMonitor.class);
			container.as(Characteristics.CACHE).addComponent(TCScanner.class);
			container.as(Characteristics.CACHE).addComponent(InactiveWebPage.class);
			container.as(Characteristics.CACHE).addComponent(WebServer.class);
			container.as(Characteristics.CACHE).addComponent(HotSpot.class);

			// A component that fails while being built or started throws out of start() into the
			// catch below.
			container.start();

			// Stopping and disposing the container when the process ends runs the @PreDestroy
			// methods, which write the pending leases and close the ping pool.
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					// stop runs before dispose, the order of the container's lifecycle.
					container.stop();
					container.dispose();
				}
			}, "Gateway shutdown"));
		} catch (Exception ex) {
			// The shutdown hook is added only after start() returns, so a failure here exits
			// without any container cleanup.
			ex.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Parent of all com.braritro.* loggers, so handlers attached here receive their records.
	 */
	private final static Logger LOGGER = Logger.getLogger("com.braritro");

	/**
	 * Returns false, after printing the stack trace, if either handler cannot be created, for
	 * example when gate_info.log cannot be opened in the working directory. The file receives
	 * WARNING and above, while the console accepts every level it is given.
	 */
	private static boolean configureDebugLog() {
		Handler debughandler, consoleHandler;
		try {
			debughandler = new FileHandler("gate_info.log");
			consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.ALL);
			consoleHandler.setFormatter(new SimpleFormatter() {
				// The separator is read once per formatter instance rather than on every record.
				private String lineSeparator = System.getProperty("line.separator");

				@Override
				public synchronized String format(LogRecord record) {

					StringBuilder sb = new StringBuilder();
					// The time is printed as day, month, four-digit year, then
					// hours:minutes:seconds, all taken from the same millisecond argument.
					sb.append(String.format("%1$td %1$tm %1$tY %1$tH:%1$tM:%1$tS", record.getMillis()));

					// The class.method part appears only when the record knows its source method;
					// otherwise the line is just the time and the message.
					if (record.getSourceMethodName() != null) {
						sb.append(" [");
						sb.append(record.getSourceClassName() + "." + record.getSourceMethodName());
						sb.append("]");
					}

					sb.append(" ");
					// formatMessage fills in the record's parameters before the text is appended.
					sb.append(formatMessage(record));
					sb.append(this.lineSeparator);

					return sb.toString();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		debughandler.setLevel(Level.WARNING);

		// Root handlers drop com.braritro records, which would otherwise also reach them through the
		// parent chain and print twice. Only handlers present at this point get the filter.
		for (Handler h : Logger.getLogger("").getHandlers()) {
			// setFilter replaces any filter the root handler already had.
			h.setFilter(new Filter() {
				@Override
				public boolean isLoggable(LogRecord record) {
					if (record.getLoggerName().startsWith("com.braritro"))
						return false;
					else
						return true;
				}
			});
		}
		// Records from any com.braritro.* logger travel up to these two handlers, because the
		// parent chain is left enabled.
		LOGGER.addHandler(debughandler);
		LOGGER.addHandler(consoleHandler);
		return true;
	}

}
