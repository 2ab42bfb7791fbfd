/*
 * Holds a story's text, share link and optional begin and end times on top of the wrapped Content;
 * Long.MIN_VALUE marks a time that was never set.
 */
package com.fenvono.europe.content;

public class Story extends ContentItem {
	
	private long mBeginTimestamp = Long.MIN_VALUE;
	
	private long mEndTimestamp = Long.MIN_VALUE;
	
	private String mContent;
	
	private String mShareUrl;
	
	public Story(Content content) {
		super(content);
	}
	
	/**
	 * True once a value other than Long.MIN_VALUE is stored; check this before trusting
	 * getBeginTimestamp, which otherwise returns the marker.
	 */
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

	public String getShareUrl() {
		return mShareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.mShareUrl = shareUrl;
	}
	
}
