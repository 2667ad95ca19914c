/*
 * Serializable criteria object passed to LoggerManager.findMessagesByFilter: name filters,
 * keywords, an optional time bound, one flag per log level and a message count. Both lists are
 * created with the object and have no setters, so callers fill them by adding to the lists the
 * getters return.
 */
package com.braritro.framework.logger.client;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class MessageQueryFilter implements Serializable {
	private ArrayList<MessageNameFilter> nameFilters = new ArrayList<MessageNameFilter>();
	private ArrayList<String> keywords = new ArrayList<String>();

	/**
	 * Only a flag beside beforeTime; nothing in this class links the two, so a caller sets both.
	 */
	private boolean useTimeFilter;
	private long beforeTime;

	/**
	 * All five level flags start false and stay so until their setters are called.
	 */
	private boolean levelDebug;
	private boolean levelInfo;
	private boolean levelWarn;
	private boolean levelError;
	private boolean levelFatal;

	private int messageCount;

	public long getBeforeTime() {
		return beforeTime;
	}

	public void setBeforeTime(long beforeTime) {
		this.beforeTime = beforeTime;
	}

	public void setUseTimeFilter(boolean useTimeFilter) {
		this.useTimeFilter = useTimeFilter;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public void setLevelWarn(boolean levelWarn) {
		this.levelWarn = levelWarn;
	}

	public void setLevelInfo(boolean levelInfo) {
		this.levelInfo = levelInfo;
	}

	public void setLevelFatal(boolean levelFatal) {
		this.levelFatal = levelFatal;
	}

	public void setLevelError(boolean levelError) {
		this.levelError = levelError;
	}

	public void setLevelDebug(boolean levelDebug) {
		this.levelDebug = levelDebug;
	}

	public boolean isLevelDebug() {
		return levelDebug;
	}

	public boolean isLevelError() {
		return levelError;
	}

	public boolean isLevelFatal() {
		return levelFatal;
	}

	public boolean isLevelInfo() {
		return levelInfo;
	}

	public boolean isLevelWarn() {
		return levelWarn;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public ArrayList<MessageNameFilter> getNameFilters() {
		return nameFilters;
	}

	public boolean isUseTimeFilter() {
		return useTimeFilter;
	}

	public ArrayList<String> getKeywords() {
		return keywords;
	}
}
