package com.fenvono.europe.content;

import java.io.Serializable;

/**
 * A fixed serialVersionUID keeps previously serialized instances readable while fields stay
 * compatible.
 */
public class Video extends ContentItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mUrl;

	private String mCopyright;

	public Video(Content content) {
		super(content);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getCopyright() {
		return mCopyright;
	}

	public void setCopyright(String copyright) {
		this.mCopyright = copyright;
	}

}
