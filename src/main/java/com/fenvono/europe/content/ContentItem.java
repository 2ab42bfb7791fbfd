/*
 * Base for the full content items: it keeps the Content header the item was built from, plus its
 * own id, revision, language, cache policy, cache timestamp and related Content headers.
 * Subclasses such as Image and Audio add fields specific to their type, and ContentManager casts
 * to them based on the header's type code.
 */
package com.fenvono.europe.content;

import java.util.ArrayList;

public class ContentItem {
	/**
	 * Set only in the constructor and never replaced, so the header is fixed for the item's
	 * lifetime.
	 */
	private Content mContentHeader;

	private long mId;
	private long mRevision;
	private String mLanguage;
	private long mCachePolicy;
	private long mCacheTimestamp;
	/**
	 * Null until setRelatedContent is called; the getter returns this same list object.
	 */
	private ArrayList<Content> mRelations;

	public ContentItem(Content contentHeader) {
		mContentHeader = contentHeader;
	}
	
	public Content getContentHeader() {
		return mContentHeader;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getRevision() {
		return mRevision;
	}

	public void setRevision(long revision) {
		mRevision = revision;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public long getCachePolicy() {
		return mCachePolicy;
	}

	public void setCachePolicy(long cachePolicy) {
		mCachePolicy = cachePolicy;
	}

	public long getCacheTimestamp() {
		return mCacheTimestamp;
	}

	public void setCacheTimestamp(long cacheTimestamp) {
		mCacheTimestamp = cacheTimestamp;
	}

	public ArrayList<Content> getRelatedContent() {
		return mRelations;
	}

	public void setRelatedContent(ArrayList<Content> relations) {
		mRelations = relations;
	}
}
