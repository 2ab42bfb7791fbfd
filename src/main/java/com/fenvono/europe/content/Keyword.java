/*
 * Holds a keyword item's text content on top of the header and cache fields inherited from
 * ContentItem.
 */
package com.fenvono.europe.content;

public class Keyword extends ContentItem {
	private String mContent;

	public Keyword(Content contentHeader) {
		super(contentHeader);
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
}
