/*
 * Serializable record of one scheduled job task: name, executor, execution time, completion, retry
 * and timeout settings, marker, priority, a job payload and an exit status. Setters pass the old
 * and new value to the inherited setModified before assigning. The payload and exit status can
 * also arrive as byte arrays, which the getters deserialize through CopyObjectUtil on first read
 * and then cache in the object fields.
 */
package com.braritro.framework.scheduledjobs.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.framework.client.util.CopyObjectUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class JobTasksDTO extends IntegerIdDTO {
	/**
	 * Priority values run from -1 for very high to 3 for very low; the priority field is a plain
	 * Integer and is not checked against them.
	 */
	public static final int PRIORITY_VERY_HIGH = -1;
	public static final int PRIORITY_HIGH = 0;
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_LOW = 2;
	public static final int PRIORITY_VERY_LOW = 3;

	private String name;
	private String executor;
	private Serializable jobInfo;
	private long timeToExecute;
	private Long compleated;
	private Throwable exitStatus;

	private Long timeOut;
	private Long wait_TimeOut;
	private Integer retries;
	private Integer marker;
	private Integer priority;

	/**
	 * Serialized forms of exitStatus and jobInfo, read only by the getters while the matching
	 * object field is still null.
	 */
	private byte[] existStatusBytes;
	private byte[] jobInfoBytes;

	public JobTasksDTO() {

	}

	/**
	 * Assigns fields directly without calling setModified; the int retries and long timeouts are
	 * boxed into their Integer and Long fields.
	 */
	public JobTasksDTO(String taskName, String executor, long executeTime, int retries, long executeTimeOut,
			long waitBetwinRetries, java.io.Serializable jobInfo, Integer marker, Integer priority) {
		this.name = taskName;
		this.executor = executor;
		this.timeToExecute = executeTime;
		this.retries = retries;
		this.timeOut = executeTimeOut;
		this.wait_TimeOut = waitBetwinRetries;
		this.jobInfo = jobInfo;
		this.marker = marker;
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setModified(this.name, name);
		this.name = name;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		setModified(this.executor, executor);
		this.executor = executor;
	}

	public long getTimeToExecute() {
		return timeToExecute;
	}

	public void setTimeToExecute(long timeToExecute) {
		setModified(this.timeToExecute, timeToExecute);
		this.timeToExecute = timeToExecute;
	}

	public Long getCompleated() {
		return compleated;
	}

	public void setCompleated(Long compleated) {
		setModified(this.compleated, compleated);
		this.compleated = compleated;
	}

	/**
	 * Decodes only when no exit status is cached and bytes exist. A decoded Throwable is kept as
	 * is; anything else is cast to String and wrapped as the message of a new Exception, so
	 * another type fails that cast. The result is cached, so later calls skip decoding.
	 */
	public Throwable getExitStatus() throws ClassNotFoundException, IOException {
		if (exitStatus == null && existStatusBytes != null) {
			Object o = CopyObjectUtil.byteArrayToObject(existStatusBytes);
			if (o instanceof Throwable) {
				exitStatus = (Throwable) o;
			} else {
				exitStatus = new Exception((String) o);
			}
		}
		return exitStatus;
	}

	public void setExitStatus(Throwable exitStatus) {
		setModified(this.exitStatus, exitStatus);
		this.exitStatus = exitStatus;
	}

	/**
	 * Decodes the bytes once when no payload is cached; after that the cached object is returned
	 * even if new bytes are set.
	 */
	public Serializable getJobInfo() throws ClassNotFoundException, IOException {
		if (jobInfo == null && jobInfoBytes != null) {
			jobInfo = (Serializable) CopyObjectUtil.byteArrayToObject(jobInfoBytes);
		}
		return jobInfo;
	}

	public Long getWait_TimeOut() {
		return wait_TimeOut;
	}

	public Long getTimeOut() {
		return timeOut;
	}

	public Integer getRetries() {
		return retries;
	}

	public Integer getMarker() {
		return marker;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setJobInfo(Serializable jobInfo) {
		// Compares against the cached field, which is still null if only bytes were set and never
		// read.
		setModified(this.jobInfo, jobInfo);
		this.jobInfo = jobInfo;
	}

	public void setWait_TimeOut(Long wait_TimeOut) {
		setModified(this.wait_TimeOut, wait_TimeOut);
		this.wait_TimeOut = wait_TimeOut;
	}

	public void setTimeOut(Long timeOut) {
		setModified(this.timeOut, timeOut);
		this.timeOut = timeOut;
	}

	public void setRetries(Integer retries) {
		setModified(this.retries, retries);
		this.retries = retries;
	}

	public void setMarker(Integer marker) {
		setModified(this.marker, marker);
		this.marker = marker;
	}

	public void setPriority(Integer priority) {
		setModified(this.priority, priority);
		this.priority = priority;
	}

	/**
	 * Neither byte setter calls setModified or clears the cached object.
	 */
	public void setJobInfoBytes(byte[] jobInfoBytes) {
		this.jobInfoBytes = jobInfoBytes;
	}

	public void setExistStatusBytes(byte[] existStatusBytes) {
		this.existStatusBytes = existStatusBytes;
	}

	/**
	 * Formats timeToExecute as a Date of epoch milliseconds and reads the jobInfo field directly,
	 * so a payload still held only as bytes prints as null.
	 */
	public String toString() {
		StringBuffer returnStringBuffer = new StringBuffer(224);
		returnStringBuffer.append("[");
		returnStringBuffer.append("name:").append(this.name).append(", ");
		returnStringBuffer.append("executor:").append(this.executor).append(", ");
		returnStringBuffer.append("timeToExecute:").append(new Date(this.timeToExecute).toString()).append(", ");
		returnStringBuffer.append("jobInfo:").append(this.jobInfo);
		returnStringBuffer.append("]");
		return returnStringBuffer.toString();
	}
}
