/*
 * Serializable record for one logger filter, carrying a logger name, an int level, an additivity
 * flag and an include-JDBC-appender flag, and exchanged with LoggerManager's create, modify and
 * remove calls. Every setter hands the old and new values to the inherited setModified before
 * overwriting the field.
 */
package com.braritro.framework.logger.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

@SuppressWarnings("serial")
public class LoggerFilterDTO extends IntegerIdDTO {
	private String loggerName;
	private int level;
	private boolean additivityFlag;
	private boolean includeJdbcAppender;

	public boolean isAdditivityFlag() {
		return additivityFlag;
	}

	public void setAdditivityFlag(boolean additivityFlag) {
		// Must run before the assignment, while the field still holds the old value.
		setModified(this.additivityFlag, additivityFlag);
		this.additivityFlag = additivityFlag;
	}

	public void setLoggerName(String loggerName) {
		setModified(this.loggerName, loggerName);
		this.loggerName = loggerName;
	}

	public void setLevel(int level) {
		setModified(this.level, level);
		this.level = level;
	}

	public void setIncludeJdbcAppender(boolean includeJdbcAppender) {
		setModified(this.includeJdbcAppender, includeJdbcAppender);
		this.includeJdbcAppender = includeJdbcAppender;
	}

	public boolean isIncludeJdbcAppender() {
		return includeJdbcAppender;
	}

	public int getLevel() {
		return level;
	}

	public String getLoggerName() {
		return loggerName;
	}
}
