/*
 * Value holder for a spot's text details, built on the header data that ContentItem takes from the
 * given Content; each getter returns whatever its setter last stored, and no value is checked.
 */
package com.fenvono.europe.content;

/**
 * All fields stay null until their setters are called; the cache sets share URL, address, opening
 * hours, phone and website only when its row has them.
 */
public class Spot extends ContentItem {
	
	/**
	 * Main body text, kept separate from mTouristInformation; neither is parsed here.
	 */
	private String mContent;
	
	private String mTouristInformation;
	
	private String mShareUrl;
	
	private String mAddress;
	
	private String mOpeningHours;
	
	private String mPhone;
	
	private String mWebsite;
	
	/**
	 * The Content goes straight to ContentItem; this class reads and stores none of its fields.
	 */
	public Spot(Content content) {
		super(content);
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setContent(String content) {
		this.mContent = content;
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
	
	public String getAddress() {
		return mAddress;
	}
	
	public void setAddress(String address) {
		this.mAddress = address;
	}
	
	public String getOpeningHours() {
		return mOpeningHours;
	}
	
	public void setOpeningHours(String openingHours) {
		this.mOpeningHours = openingHours;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setPhone(String phone) {
		this.mPhone = phone;
	}
	
	public String getWebsite() {
		return mWebsite;
	}
	
	public void setWebsite(String website) {
		this.mWebsite = website;
	}
	
}
