/*
 * Samples the byte and packet counters of CBQ and HFSC traffic-shaper classes on the gateway's
 * interfaces, maps them to flows and leases, and posts per-interval traffic figures to the message
 * queue. initialize starts a thread that runs run; every 150 seconds run calls readClasses for
 * each internal interface and then the virtual interface, and each call parses the merged output
 * of executeTc into TCClassStatistics keyed by class handle. processGeneralFlowStats and
 * processRowClasses look up each known class handle in that map and append its byte counter to a
 * LanStatsResponse. convertStatsToConsumedTraffic then turns those cumulative counters into
 * deltas, using countersMap, which lives across cycles. The result is posted and also written to a
 * text file.
 */
package com.braritro.powerpro.gateway.tc.monitor;

import com.braritro.powerpro.gateway.ServerProperties;
import com.braritro.powerpro.gateway.lease.Lease;
import com.braritro.powerpro.gateway.lease.LeaseManager;
import com.braritro.powerpro.gateway.tc.TCUtil;
import com.braritro.powerpro.gateway.tc.flow.LeaseProcessInterface;
import com.braritro.powerpro.gateway.tc.flow.TCFlow;
import com.braritro.powerpro.gateway.tc.model.FlowClasses;
import com.braritro.powerpro.gateway.tc.model.TCClass;
import com.braritro.powerpro.gateway.util.LinuxRuntime;
import com.braritro.powerpro.internet.mserver.queue.MessageQueue;
import com.braritro.powerpro.lan.mserver.FlowDescriptor;
import com.braritro.powerpro.lan.mserver.FlowStatsKey;
import com.braritro.powerpro.lan.mserver.LanStatsResponse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.picocontainer.annotations.Inject;

public class TCClassMonitor extends TCUtil implements Runnable {

	private static final String UPLOAD = "UPLOAD ";

	private static final String DOWNLOAD = "DOWNLOAD ";

	private static final String SPACE = " ";

	/**
	 * 150000 ms is 2.5 minutes; run uses it both as the sleep between cycles and as an argument to
	 * postMessage.
	 */
	private static final int TWO_AND_HALF_MINUTES = 150000;

	private static final Logger LOGGER = Logger.getLogger(TCClassMonitor.class.getName());

	/**
	 * Service components: properties, thread group for all controller threads
	 * and thread instance
	 */
	@Inject
	private ServerProperties properties;

	@Inject
	private ThreadGroup threadGroup;

	/**
	 * Shaper flow manager (used in order to map TC class <--> real flow description)
	 */
	@Inject
	private TCFlow flowManager;

	@Inject
	private LeaseManager leaseManager;

	private Thread monitorThread;

	@Inject
	private MessageQueue messageQueue;

	/**
	 * Used to test this class as a separate application
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// The monitor is built without injection, so only runtime is set by hand, and only the
		// readClasses path works here; properties, flowManager and the queue stay null.
		TCClassMonitor monitor = new TCClassMonitor();
		try {
			monitor.runtime = new LinuxRuntime();
			ArrayList<TCClassStatistics> statsList = new ArrayList<TCClassStatistics>();
			statsList.addAll(monitor.readClasses("ifb0").values());
			statsList.addAll(monitor.readClasses("vlan5").values());
			statsList.addAll(monitor.readClasses("vlan6").values());
			statsList.addAll(monitor.readClasses("vlan2").values());
			for (TCClassStatistics stat : statsList) {
				System.out.println(new StringBuilder(String.valueOf(stat.getHandle())).append(SPACE)
						.append(stat.getBytes()).append(" bytes ").append(stat.getPackets()).append(" packets")
						.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@PostConstruct
	public void initialize() {
		// Runs after injection, so run can rely on properties, flowManager, leaseManager and
		// messageQueue being set.
		monitorThread = new Thread(threadGroup, this, "Monitoring thread");
		monitorThread.start();
	}

	private void printStats(TCClass tcClass, TCClassStatistics classStat, FlowDescriptor flowDesc) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer(String.format("%1$s%2$s %3$s : %4$d bytes", tcClass.getDirection().name(),
					tcClass.getHandleAsString(), flowDesc.getName(), classStat.getBytes()));
		}
	}

	/**
	 * The tokenizer arrives positioned just after the "cbq" or "hfsc" keyword, so the next token
	 * is the class handle; a handle ending in ":" such as "1:" makes the method return null, and
	 * that line is dropped.
	 */
	private TCClassStatistics processCBQStatistics(StringTokenizer tokenizer) {

		String handle = tokenizer.nextToken();
		if (handle.endsWith(":")) {
			return null;
		}

		long bytes = -1;
		long packets = -1;

		String prevToken = null;

		// Walks the tokens as (previous, current) pairs: a number followed by "bytes" sets bytes
		// and a number followed by "pkt" sets packets. For "sent 1500 bytes 3 pkt", bytes becomes
		// 1500 and packets becomes 3, and scanning stops once both are found, so the first
		// occurrence wins. A non-numeric token before either word throws NumberFormatException,
		// which reaches the catch in run.
		while (tokenizer.hasMoreTokens() && ((bytes < 0) || (packets < 0))) {
			String token = tokenizer.nextToken();
			if (prevToken == null) {
				prevToken = token;
				continue;
			}
			if ("bytes".equals(token)) {
				bytes = Long.parseLong(prevToken);
			} else if ("pkt".equals(token)) {
				packets = Long.parseLong(prevToken);
			}
			prevToken = token;
		}
		// -1 is the "not found" sentinel; a line lacking either counter yields no statistics.
		if ((bytes == -1) || (packets == -1)) {
			return null;
		}
		if (LOGGER.isLoggable(Level.FINER)) {
			String message = String.format("Total traffic accounted for handle %1$s (bytes %2$d, packets %3$d)", handle,
					bytes, packets);
			LOGGER.log(Level.FINER, message);
		}
		return new TCClassStatistics(bytes, packets, handle);
	}

	/**
	 * Reports each flow's download classes first, then its upload classes, using the flow
	 * descriptor's own marker.
	 */
	private void processGeneralFlowStats(HashMap<String, TCClassStatistics> statsMap,
			HashMap<FlowDescriptor, FlowClasses> flowClassesMap, LanStatsResponse statsResponse) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "Processing general flow stats");
		}

		for (FlowDescriptor flowDesc : flowClassesMap.keySet()) {
			FlowClasses flowClasses = flowClassesMap.get(flowDesc);

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine(new StringBuilder(DOWNLOAD).append(flowDesc.getName()).toString());
			}
			processFlowClasses(statsMap, statsResponse, flowDesc, flowClasses.getDownloadClasses());

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine(new StringBuilder(UPLOAD).append(flowDesc.getName()).toString());
			}
			processFlowClasses(statsMap, statsResponse, flowDesc, flowClasses.getUploadClasses());
		}
	}

	/**
	 * @param statsMap
	 * @param statsResponse
	 * @param flowDesc
	 * @param flowClassesList
	 */
	public void processFlowClasses(HashMap<String, TCClassStatistics> statsMap, LanStatsResponse statsResponse,
			FlowDescriptor flowDesc, ArrayList<TCClass> flowClassesList) {
		// Classes whose handle is absent from statsMap (not on any scanned interface, or skipped
		// by the parser) add nothing to the response.
		for (TCClass tcClass : flowClassesList) {
			TCClassStatistics classStat = statsMap.get(tcClass.getHandleAsString());
			if (classStat != null) {
				statsResponse.appendStats(flowDesc.getFlowId(), tcClass.getDirection().getDirection(),
						flowDesc.getMarker(), classStat.getBytes());
				printStats(tcClass, classStat, flowDesc);
			}
		}
	}

	/**
	 * HFSC class lines carry the counters in the same "N bytes" and "M pkt" form, so the CBQ
	 * parser is reused unchanged.
	 */
	private TCClassStatistics processHFSCStatistics(StringTokenizer tokenizer) {
		return processCBQStatistics(tokenizer);
	}

	private void processRowClasses(final HashMap<String, TCClassStatistics> statsMap,
			final LanStatsResponse statsResponse) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "Processing row flow stats");
		}
		// flowManager calls processClass back with each lease id and one of its classes, and each
		// matched class is appended with lease details instead of the flow marker.
		flowManager.processLeases(new LeaseProcessInterface() {
			@Override
			public void processClass(Long leaseId, TCClass tcClass) {
				TCClassStatistics classStat = statsMap.get(tcClass.getHandleAsString());
				if (classStat != null) {
					FlowDescriptor flowDesc = tcClass.getFlowDescription();
					Lease lease = leaseManager.getLeaseByLeaseId(leaseId);
					// A child lease is reported under its parent's row identifier, MAC and stamp.
					// Only one parent level is followed.
					if (lease.getParentLeaseId() != null) {
						lease = leaseManager.getLeaseByLeaseId(lease.getParentLeaseId());
					}
					// The lease stamp goes in the marker position, so a new lease stamp restarts
					// the delta calculation in convertStatsToConsumedTraffic.
					statsResponse.appendStats(flowDesc.getFlowId(), tcClass.getDirection().getDirection(),
							lease.getRowIdentifier(), lease.getMac(), lease.getLeaseStamp(), classStat.getBytes());
					printStats(tcClass, classStat, flowDesc);
				}
			}
		});
	}

	/**
	 * Returns the classes found on one interface, keyed by handle; if a handle appears twice in
	 * the output, the later line replaces the earlier one.
	 */
	private HashMap<String, TCClassStatistics> readClasses(String intfName) throws IOException {

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, String.format("Reading traffic accounting information for interface %1$s", intfName));
		}
		ArrayList<String> result = executeTc(String.format("-s c show dev %1$s", intfName), 1000L);

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, String.format("tc has returned %1$d lines of statistics", result.size()));
		}

		ArrayList<String> classLines = mergeLines(result);

		HashMap<String, TCClassStatistics> statsMap = new HashMap<String, TCClassStatistics>();

		for (String line : classLines) {
			StringTokenizer tokenizer = new StringTokenizer(line, SPACE);
			TCClassStatistics statsElement = null;
			// Skips leading tokens such as "class" until the shaper keyword; a merged line with
			// neither "cbq" nor "hfsc" leaves statsElement null and is not stored.
			while (tokenizer.hasMoreTokens() && (statsElement == null)) {
				String token = tokenizer.nextToken();
				if ("cbq".equals(token)) {
					statsElement = processCBQStatistics(tokenizer);
					break;
				}
				if ("hfsc".equals(token)) {
					statsElement = processHFSCStatistics(tokenizer);
					break;
				}
			}
			if (statsElement != null) {
				statsMap.put(statsElement.getHandle(), statsElement);
			}
		}
		return statsMap;
	}

	/**
	 * Method combines all information related to one class (first line like
	 * "class cbq 1:32 parent 1:31 leaf 8034 rate 9600bit prio 5 allot 1514 cell 8 maxburst 20 avpkt 500
	 * bounded") into one string
	 * 
	 * @param result
	 * @return
	 */
	public ArrayList<String> mergeLines(ArrayList<String> result) {
		// Each line starting with "class" closes the previous record and opens a new one, and the
		// indented counter lines that follow are appended with spaces. For example, "class cbq
		// 1:32 parent 1:31 ..." followed by "Sent 1500 bytes 3 pkt ..." becomes one lowercased
		// string. Any text before the first "class" line forms its own record, which readClasses
		// drops unless it holds a keyword.
		ArrayList<String> classLines = new ArrayList<String>();
		StringBuilder classLine = new StringBuilder();
		for (String line : result) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("class")) {
				String txt = classLine.toString().trim().toLowerCase();
				if (txt.length() > 0) {
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.log(Level.FINER, txt);
					}
					classLines.add(txt);
				}
				classLine = new StringBuilder();
				classLine.append(line).append(SPACE);
				continue;
			}
			classLine.append(line).append(SPACE);
		}
		// Flushes the last record, which no later "class" line closes.
		String txt = classLine.toString().trim().toLowerCase();
		if (txt.length() > 0) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.log(Level.FINER, txt);
			}
			classLines.add(txt);
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, String.format("The number of merget statistic lines is %1$d", classLines.size()));
		}
		return classLines;
	}

	/**
	 * Identifies one cumulative counter across cycles; the marker is left out on purpose, so a
	 * changed marker on the same key can be detected. equals and hashCode also compare the
	 * enclosing monitor, so keys from different monitor instances never match.
	 */
	class CounterKey {
		private Integer flowId;
		private int direction;
		private String rowidentifier;
		private String mac;

		public Integer getFlowId() {
			return flowId;
		}

		public CounterKey(Integer flowId, int direction, String rowidentifier, String mac) {
			this.flowId = flowId;
			this.direction = direction;
			this.rowidentifier = rowidentifier;
			this.mac = mac;
		}

		public void setFlowId(Integer flowId) {
			this.flowId = flowId;
		}

		public int getDirection() {
			return direction;
		}

		public void setDirection(int direction) {
			this.direction = direction;
		}

		public String getRowidentifier() {
			return rowidentifier;
		}

		public void setRowidentifier(String rowidentifier) {
			this.rowidentifier = rowidentifier;
		}

		public String getMac() {
			return mac;
		}

		public void setMac(String mac) {
			this.mac = mac;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + direction;
			result = prime * result + ((flowId == null) ? 0 : flowId.hashCode());
			result = prime * result + ((mac == null) ? 0 : mac.hashCode());
			result = prime * result + ((rowidentifier == null) ? 0 : rowidentifier.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			CounterKey other = (CounterKey) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (direction != other.direction) {
				return false;
			}
			if (flowId == null) {
				if (other.flowId != null) {
					return false;
				}
			} else if (!flowId.equals(other.flowId)) {
				return false;
			}
			if (mac == null) {
				if (other.mac != null) {
					return false;
				}
			} else if (!mac.equals(other.mac)) {
				return false;
			}
			if (rowidentifier == null) {
				if (other.rowidentifier != null) {
					return false;
				}
			} else if (!rowidentifier.equals(other.rowidentifier)) {
				return false;
			}
			return true;
		}

		private TCClassMonitor getOuterType() {
			return TCClassMonitor.this;
		}
	}

	/**
	 * Holds the marker and raw counter last seen for a CounterKey, and is used to compute the next
	 * delta.
	 */
	class CounterValue {
		private long marker;
		private long counter;

		public long getMarker() {
			return marker;
		}

		public CounterValue(long marker, long counter) {
			this.marker = marker;
			this.counter = counter;
		}

		public void setMarker(long marker) {
			this.marker = marker;
		}

		public long getCounter() {
			return counter;
		}

		public void setCounter(long counter) {
			this.counter = counter;
		}
	}

	/**
	 * Persists between monitoring cycles and is accessed only under its own lock; keys missing
	 * from a report are kept, not removed.
	 */
	private HashMap<CounterKey, CounterValue> countersMap = new HashMap<TCClassMonitor.CounterKey, TCClassMonitor.CounterValue>();

	/**
	 * For each entry: an unseen key reports its full counter; the same marker reports the
	 * difference (previous 10000, now 12500 gives 2500); a different marker treats the counter as
	 * restarted and reports the full value. The entry is removed and put back with the latest
	 * state.
	 */
	private LanStatsResponse convertStatsToConsumedTraffic(LanStatsResponse data) {
		LanStatsResponse result = new LanStatsResponse();

		synchronized (countersMap) {
			HashMap<FlowStatsKey, Long> dataMap = data.getStats();
			for (FlowStatsKey fsKey : dataMap.keySet()) {
				long counterValue = dataMap.get(fsKey).longValue();
				long diff = 0;
				CounterKey key = new CounterKey(fsKey.getFlowId(), fsKey.getDirection(), fsKey.getRowIdentifier(),
						fsKey.getMac());
				CounterValue value = countersMap.remove(key);
				if (value == null) {
					value = new CounterValue(fsKey.getMarker(), counterValue);
					diff = counterValue;
				} else {
					if (fsKey.getMarker() == value.getMarker()) {
						diff = counterValue - value.getCounter();
						value.setCounter(counterValue);
					} else {
						value = new CounterValue(fsKey.getMarker(), counterValue);
						diff = counterValue;
					}
				}
				result.appendStats(fsKey.getFlowId(), fsKey.getDirection(), fsKey.getRowIdentifier(), fsKey.getMac(),
						fsKey.getMarker(), diff);
				countersMap.put(key, value);
			}
			return result;
		}
	}

	@Override
	public void run() {
		LOGGER.log(Level.FINE, "Starting class monitoring thread");
		try {
			int appendCnt = 0;
			// Sleeps before the first read, so the first report comes 150 seconds after start; an
			// interrupt during the sleep ends the thread, and any exception inside a cycle is
			// logged and the loop carries on.
			while (!Thread.currentThread().isInterrupted()) {

				try {
					Thread.sleep(TWO_AND_HALF_MINUTES);
				} catch (InterruptedException e) {
					return;
				}
				HashMap<String, TCClassStatistics> statsMap = new HashMap<String, TCClassStatistics>();
				try {

					// Get statistics of all internal interfaces
					for (String intfName : properties.getInternalInterfaces()) {
						// putAll across interfaces replaces entries with the same handle, so the
						// last interface read, the virtual one, wins on a clash.
						statsMap.putAll(readClasses(intfName));
					}

					// Get statistics of the virtual interface
					statsMap.putAll(readClasses(properties.getVirtualinterface()));

					LanStatsResponse statsResponse = new LanStatsResponse();

					// Process general flow stats
					processGeneralFlowStats(statsMap, flowManager.getFlowClassesMap(), statsResponse);

					// Process per lease classes stats
					processRowClasses(statsMap, statsResponse);

					// Convert from 'accounted traffic' to 'consumed traffic'
					statsResponse = convertStatsToConsumedTraffic(statsResponse);

					messageQueue.postMessage(statsResponse, 0, TWO_AND_HALF_MINUTES, null, true);

					// Log to the file, starting it anew on every 10th report
					storeLastReportToXml(statsResponse, ((appendCnt++) % 10 != 0));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		} finally {
			LOGGER.log(Level.FINE, "Exiting class monitoring thread");
		}
	}

	/**
	 * Stores lastStatsReport message to a text file
	 * 
	 * @param lanStatsReport
	 * @throws IOException
	 */
	private void storeLastReportToXml(LanStatsResponse lanStatsReport, boolean append) throws IOException {
		// Fixed path, shared by every monitor instance.
		String fileName = "/tmp/lastStatsReport.txt";

		// Write to file
		FileOutputStream fos = new FileOutputStream(fileName, append);
		try {
			OutputStreamWriter w = new OutputStreamWriter(fos);
			try {
				w.write(new StringBuilder("Report: ").append(lanStatsReport.getTimeStamp()).toString());
				w.write(System.getProperty("line.separator"));
				for (FlowStatsKey key : lanStatsReport.getStats().keySet()) {
					w.write(new StringBuilder("flowId:").append(key.getFlowId()).toString());
					w.write(new StringBuilder(", direction: ").append(key.getDirection()).toString());
					w.write(new StringBuilder(", marker: ").append(key.getMarker()).toString());
					if (key.getRowIdentifier() != null) {
						w.write(new StringBuilder(", rowIdentifier: ").append(key.getRowIdentifier()).toString());
					}
					if (key.getMac() != null) {
						w.write(new StringBuilder(", MAC: ").append(key.getMac().toUpperCase()).toString());
					}
					// The cast selects append(Object), so a missing value prints as "null" instead
					// of failing.
					w.write(new StringBuilder(", counter: ").append((Object) lanStatsReport.getStats().get(key)).toString());
					w.write(System.getProperty("line.separator"));
				}
			} finally {
				w.flush();
				w.close();
			}
		} finally {
			fos.close();
		}
	}
}
