/*
 * Carries one logged message: id, account, level, name, time, text, transaction id and whether an
 * exception was recorded. The constructor sets every field except stackTrace, and only stackTrace
 * has a setter; it starts null and is filled later, so hasException can be true while
 * getStackTrace still returns null.
 */
package com.braritro.framework.logger.client.dto;

import com.braritro.framework.client.base.BaseDTO;

@SuppressWarnings("serial")
public class LoggerMessageDTO extends BaseDTO {
	private Long id;
	private Integer account;
	private String name;
	private boolean hasException;
	private String stackTrace;

	private int level;
	private long time;
	private String message;
	private String transationId;

	public LoggerMessageDTO(Long id, Integer account, int level, String name,
			long time, String message, boolean hasEcxeption, String transationId) {
		this.id = id;
		this.account = account;
		this.level = level;
		this.name = name;
		this.time = time;
		this.message = message;
		this.hasException = hasEcxeption;
		this.transationId = transationId;
	}

	public Integer getAccount() {
		return account;
	}

	public boolean isHasException() {
		return hasException;
	}

	public Long getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public String getTransationId() {
		return transationId;
	}
}
