/*
 * Holds a point of interest's tourist information text and share link on top of the wrapped
 * Content; both stay null until their setters are called.
 */
package com.fenvono.europe.content;

public class PointOfInterest extends ContentItem {
	
	private String mTouristInformation;
	
	private String mShareUrl;
	
	public PointOfInterest(Content content) {
		super(content);
	}
	
	public String getTouristInformation() {
		return mTouristInformation;
	}
	
	public void setTouristInformation(String touristInformation) {
		this.mTouristInformation = touristInformation;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.mShareUrl = shareUrl;
	}
	
}
