package com.fenvono.europe.content;

import java.io.Serializable;

/**
 * Item for an image content header. Offline saving caches the file at its URL to disk.
 */
public class Image extends ContentItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mUrl;
	private String mCopyright;
	
	public Image(Content contentHeader) {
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
