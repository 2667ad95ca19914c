/*
 * Runs tc and iptables commands through the injected LinuxRuntime and lets subclasses group tc
 * commands into one batch fed to "tc -b -". A per-thread counter marks a thread as holding the
 * batch lock. While that counter is above zero, runTcBatchCommand appends commands to a per-thread
 * buffer and startTcBatch and closeTcBatch return early. The unlock that brings the counter back
 * to zero then sends the whole buffer as a single batch. Outside a lock, each command goes to the
 * runtime's batch, or runs as a plain tc call when the runtime refuses it.
 */
package com.braritro.powerpro.gateway.tc;

import com.braritro.powerpro.gateway.util.BatchException;
import com.braritro.powerpro.gateway.util.LinuxRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.picocontainer.annotations.Inject;

public class TCUtil {

	public static final int INGRESS = 1;

	public static final int EGRESS = 2;

	private static final 
	Logger LOGGER = Logger.getLogger(TCUtil.class.getName());

	@Inject
	protected LinuxRuntime runtime;
	
	protected boolean debugModeTC = false;
	
	/**
	 * Holds the commands this thread has put off while it holds the batch lock, joined with the
	 * platform line separator.
	 */
	private ThreadLocal<StringBuilder> lockedBatches = new ThreadLocal<StringBuilder>(){
		@Override
		public StringBuilder initialValue(){
			return new StringBuilder();
		}
	};
	
	/**
	 * Lock nesting depth for the current thread. Each lockBatchExecution must be matched by one
	 * unlockBatchExecution on that same thread, because the counter belongs to the thread.
	 */
	private ThreadLocal<Integer> batchLock = new ThreadLocal<Integer>(){

		@Override
		protected Integer initialValue() {
			return new Integer(0);
		}
	};
	
	private long lockTime;
	
	protected void lockBatchExecution(){
		if (debugModeTC) return;
		synchronized(this){
			// Only a thread's outermost lock records the start time that the completion log
			// measures from.
			if (batchLock.get() == 0){
				lockTime = System.currentTimeMillis();
			}
			batchLock.set(batchLock.get() + 1);
		}
	}
	
	protected void unlockBatchExecution() throws IOException, BatchException{
		if (debugModeTC) return;
		synchronized(this){
			batchLock.set(batchLock.get() - 1);
			// Inner unlocks, and outer unlocks with nothing buffered, just return. Only the unlock
			// that ends the outermost lock, with commands waiting, sends them.
			if (batchLock.get() != 0 || lockedBatches.get().length() == 0){
				return;
			}
			LOGGER.info(String.format("Time to complete batch generation %1$d sec.", (System.currentTimeMillis() - lockTime) / 1000));
		}
		// The batch runs outside this object's monitor: starting it waits for the runtime's
		// execution slot, which another thread may hold while it waits for the monitor.
		startTcBatch();
		try{
			runTcBatchCommand(lockedBatches.get().toString());
		} finally{
			// Dropped whether or not the batch went through, so a failed batch is not sent again
			lockedBatches.remove();
			closeTcBatch();
		}
	}

	protected void closeTcBatch() throws IOException {
		if (LOGGER.isLoggable(Level.FINER)){
			LOGGER.finer("Close TC batch");
		}
		if (debugModeTC) return;
		synchronized (this){
			if (batchLock.get() > 0){
				return;
			}
		}
		runtime.closeBatch(TC_BATCH);
	}

	public ArrayList<String> executeTc(String commandOptions,long timeOut) throws IOException {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer(commandOptions);
		}
		return runtime.executeCommand("tc " + commandOptions,null, timeOut,false);
	}	
	
	protected void executeTc(String commandOptions) throws IOException {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer(commandOptions);
		}
		runtime.executeCommand("tc " + commandOptions);
	}
	
	protected void runTcBatchCommand(String commandLine) throws IOException{
		if (LOGGER.isLoggable(Level.FINER)){
			if (!debugModeTC) LOGGER.finer(commandLine);
		}
		if (!debugModeTC){
			synchronized (this){
				if (batchLock.get() > 0){
					if (lockedBatches.get().length() > 0){
						lockedBatches.get().append(System.getProperty("line.separator"));
					}
					lockedBatches.get().append(commandLine);
					return;
				}
			}
			// When the runtime refuses the batch command, the same options are passed to a single
			// tc call instead.
			if (!runtime.runBatchCommand(TC_BATCH, commandLine)){
				//unable to run batch command
				executeTc(commandLine);
			}
		} else {
			executeTc(commandLine);
		}
	}

	protected void startTcBatch() throws IOException, BatchException {
		if (debugModeTC) return;
		if (LOGGER.isLoggable(Level.FINER)){
			LOGGER.finer("Start TC batch");
		}
		synchronized (this){
			if (batchLock.get() > 0){
				return;
			}
		}
		runtime.startBatch(TC_BATCH);
	}

	protected ArrayList<String> executeIpTables(String commandOptions) throws IOException {
		return runtime.executeCommand("/sbin/iptables " + commandOptions,null, 0L,true);
	}

	protected TCUtil() {
	}

	private static final String TC_BATCH = "tc -b -";

}
