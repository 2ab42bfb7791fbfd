package com.fenvono.europe.content;

import java.io.Serializable;

/**
 * Item for an audio content header. Offline saving caches the file at its URL to disk.
 */
public class Audio extends ContentItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mUrl;
	private String mCopyright;
	
	public Audio(Content contentHeader) {
		super(contentHeader);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getCopyright() {
		return mCopyright;
	}

	public void setCopyright(String copyright) {
		mCopyright = copyright;
	}
}
