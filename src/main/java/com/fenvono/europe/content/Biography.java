/*
 * Holds a biography's text, share URL and optional begin and end timestamps on top of the header
 * and cache fields inherited from ContentItem.
 */
package com.fenvono.europe.content;

public class Biography extends ContentItem {
	/**
	 * Long.MIN_VALUE marks an unset timestamp, and the is...Available checks compare against it,
	 * so a timestamp stored as exactly Long.MIN_VALUE reads as unavailable.
	 */
	private long mBeginTimestamp = Long.MIN_VALUE;
	private long mEndTimestamp = Long.MIN_VALUE;

	private String mContent;
	private String mShareUrl;

	public Biography(Content contentHeader) {
		super(contentHeader);
	}

	public boolean isBeginTimestampAvailable() {
		return mBeginTimestamp != Long.MIN_VALUE;
	}
	
	public long getBeginTimestamp() {
		return mBeginTimestamp;
	}

	public void setBeginTimestamp(long beginTimestamp) {
		mBeginTimestamp = beginTimestamp;
	}
	
	public boolean isEndTimestampAvailable() {
		return mEndTimestamp != Long.MIN_VALUE;
	}

	public long getEndTimestamp() {
		return mEndTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		mEndTimestamp = endTimestamp;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
	
	public String getShareUrl() {
		return mShareUrl;
	}
	
	public void setShareUrl(String shareUrl) {
		mShareUrl = shareUrl;
	}
}
