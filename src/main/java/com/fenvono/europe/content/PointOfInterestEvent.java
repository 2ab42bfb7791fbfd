/*
 * Holds an event's text and optional begin and end times on top of the wrapped Content.
 */
package com.fenvono.europe.content;

public class PointOfInterestEvent extends ContentItem {
	
	/**
	 * Long.MIN_VALUE means no time was given, and the availability checks test for it, so storing
	 * exactly that value reads as unset.
	 */
	private long mBeginTimestamp = Long.MIN_VALUE;
	
	/**
	 * Tracked separately from the begin time, so an event may have either time, both or neither.
	 */
	private long mEndTimestamp = Long.MIN_VALUE;
	
	private String mContent;
	
	public PointOfInterestEvent(Content content) {
		super(content);
	}
	
	public boolean isBeginTimestampAvailable() {
		if (mBeginTimestamp != Long.MIN_VALUE) {
			return true;
		}
		return false;
	}
	
	public long getBeginTimestamp() {
		return mBeginTimestamp;
	}
	
	public void setBeginTimestamp(long beginTimestamp) {
		this.mBeginTimestamp = beginTimestamp;
	}
	
	public boolean isEndTimestampAvailable() {
		if (mEndTimestamp != Long.MIN_VALUE) {
			return true;
		}
		return false;
	}
	
	public long getEndTimestamp() {
		return mEndTimestamp;
	}
	
	public void setEndTimestamp(long endTimestamp) {
		this.mEndTimestamp = endTimestamp;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setContent(String content) {
		this.mContent = content;
	}
	
}
