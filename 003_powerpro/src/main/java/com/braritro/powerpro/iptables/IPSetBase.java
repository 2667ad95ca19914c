/*
 * Runs ipset and iptables commands through the injected LinuxRuntime, which has to be set before
 * any call. Between startBatch and closeBatch, ipset commands go to a batch the runtime keeps open
 * and iptables commands wait in memory; closeBatch sends q to end the ipset batch and then runs
 * the queued iptables commands in the order they came.
 */
package com.braritro.powerpro.iptables;

import com.braritro.powerpro.gateway.util.BatchException;
import com.braritro.powerpro.gateway.util.LinuxRuntime;

import java.io.IOException;
import java.util.ArrayList;

import org.picocontainer.annotations.Inject;

public class IPSetBase {
  private static final String IPSET_BATCH = "/usr/sbin/ipset -";

  @Inject
  protected LinuxRuntime runtime;

  protected ArrayList<String> executeIpSet(String commandOptions) throws IOException {
    return this.runtime.executeCommand("/usr/sbin/ipset " + commandOptions);
  }

  /**
   * Filled only while batch is true and emptied once closeBatch has run its commands.
   */
  private ArrayList<String> iptablesBatch = new ArrayList<String>();
  private boolean batch;

  protected ArrayList<String> executeIpTables(String commandOptions) throws IOException {
    return runtime.executeCommand("/sbin/iptables " + commandOptions, null, 0L, true);
  }

  protected void runIptablesBatch(String command) throws IOException {
    if (batch) {
      this.iptablesBatch.add(command);
    } else {
      this.executeIpTables(command);
    }
  }

  protected void runBatchCommand(String command) throws IOException {
    // Used in and out of batch mode; if the runtime reports it did not take the command, it runs
    // as a single ipset call.
    if (!this.runtime.runBatchCommand(IPSET_BATCH, command)) {
      executeIpSet(command);
    }
  }

  protected void closeBatch() throws IOException {
    this.batch = false;
    this.runtime.closeBatch(IPSET_BATCH, "q");
    if (!this.iptablesBatch.isEmpty()) {
      for (String command : this.iptablesBatch) {
        this.executeIpTables(command);
      }
      this.iptablesBatch.clear();
      return;
    }
  }

  protected void startBatch() throws BatchException, IOException {
    this.batch = true;
    this.runtime.startBatch(IPSetBase.IPSET_BATCH);
  }
}
