/*
 * Compact serializable view of a scheduled task: id, priority, execution time, executor and
 * marker. Two instances are equal when their ids match, or when executor and marker both match.
 * compareTo orders by execution time in reverse.
 */
package com.braritro.framework.scheduledjobs.client.dto;

import java.io.Serializable;

@SuppressWarnings("serial")
public class JobTasksSmall implements Serializable, Comparable<JobTasksSmall> {
	private Integer id;
	private String job_executor;
	private Integer marker;
	private Integer priority;
	private Long timeToExecute;

	public JobTasksSmall(Integer id, Integer priority, long timeToExecute, String job_executor, Integer marker) {
		this.id = id;
		this.priority = priority;
		// Boxed so compareTo can use Long.compareTo.
		this.timeToExecute = new Long(timeToExecute);
		this.job_executor = job_executor;
		this.marker = marker;
	}

	public Integer getId() {
		return id;
	}

	public String getJob_executor() {
		return job_executor;
	}

	public Integer getMarker() {
		return marker;
	}

	public Integer getPriority() {
		return priority;
	}

	public long getTimeToExecute() {
		return timeToExecute;
	}

	public boolean equals(Object obj) {
		JobTasksSmall that = (JobTasksSmall) obj;
		if (that.getId().equals(this.id))
			return true;
		// Reached only when the ids differ; a task with another id still counts as equal if it has
		// the same executor and marker.
		if (that.getJob_executor().equals(this.job_executor)
				&& that.getMarker().equals(this.marker))
			return true;
		return false;
	}

	public int hashCode() {
		// Equal tasks may share only their id or only their executor and marker, so no field can
		// take part and all tasks hash alike.
		return 37;
	}

	public int compareTo(JobTasksSmall o) {
		// Operands swapped: with times 100 and 200, the task at 200 sorts first.
		return o.timeToExecute.compareTo(this.timeToExecute);
	}

}
