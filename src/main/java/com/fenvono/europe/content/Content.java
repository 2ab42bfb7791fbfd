/*
 * Describes one entry of the content list: its id, type code, revision, language and title, plus
 * an optional description, image URL, address and coordinates, and local persistent and favorite
 * flags. The coordinates start outside the valid range, so hasLocation stays false until both are
 * set to real values. getDistance builds on that check, and getDistanceFormatted builds on
 * getDistance. ContentManager sorts, filters and requests full items with these headers, and it
 * groups the type codes into text, place and media kinds.
 */
package com.fenvono.europe.content;

import android.location.Location;

import java.io.Serializable;

public class Content implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Type codes used by ContentManager to choose what to download, recurse into and cache; the
	 * tens digit groups them into text-like items (10s), places (20s) and media (30s).
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_STORY = 10;
	public static final int TYPE_BIO = 11;
	public static final int TYPE_KEYWORD = 12;
	public static final int TYPE_SPOT = 20;
	public static final int TYPE_POI = 21;
	public static final int TYPE_POI_EVENT = 22;
	public static final int TYPE_IMAGE = 30;
	public static final int TYPE_AUDIO = 31;
	public static final int TYPE_VIDEO = 32;

	private long mId;
	private int mType = TYPE_UNKNOWN;
	private long mRevision;
	private String mLanguage;
	private String mTitle;
	private String mDescription;
	private String mImageUrl;
	private String mAddress;
	/**
	 * -91 and -181 lie just outside the valid ranges of -90..90 and -180..180, so a header without
	 * coordinates fails hasLocation until both setters receive in-range values.
	 */
	private double mLatitude = -91;
	private double mLongitude = -181;
	private boolean mPersistent = false;
	private boolean mFavorite = false;

	public Content(long id, int type, long revision, String language, String title) {
		setId(id);
		setType(type);
		setRevision(revision);
		setLanguage(language);
		setTitle(title);
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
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

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public boolean hasLocation() {
		return mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180;
	}

	/**
	 * Returns meters from the given point, computed by android.location.Location.distanceTo, or -1
	 * when this header has no valid location.
	 */
	public float getDistance(double fromLatitude, double fromLongitude) {
		float distanceInMeter;

		if (hasLocation()) {
			Location locationFrom = new Location("from");
			locationFrom.setLatitude(fromLatitude);
			locationFrom.setLongitude(fromLongitude);

			Location locationTo = new Location("to");
			locationTo.setLatitude(getLatitude());
			locationTo.setLongitude(getLongitude());

			distanceInMeter = locationFrom.distanceTo(locationTo);
		} else {
			distanceInMeter = -1;
		}

		return distanceInMeter;
	}

	/**
	 * The unit is chosen on the raw distance before rounding. 999.6 is below 1000, so it rounds to
	 * "1000 m". 1499 becomes 1.499 and rounds to "1 km". Without a location, getDistance's -1
	 * takes the first branch and gives "-1 m".
	 */
	public String getDistanceFormatted(double fromLatitude, double fromLongitude) {
		String distanceFormatted;

		float distance = getDistance(fromLatitude, fromLongitude);

		if (distance < 1000) {
			distanceFormatted = String.format("%d m", Math.round(distance));
		} else {
			distanceFormatted = String.format("%d km", Math.round(distance / 1000f));
		}

		return distanceFormatted;
	}

	public boolean isPersistent() {
		return mPersistent;
	}

	/**
	 * Overload of isPersistent that sets the flag instead of reading it; isFavorite(boolean) below
	 * works the same way.
	 */
	public void isPersistent(boolean persistent) {
		this.mPersistent = persistent;
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public void isFavorite(boolean favorite) {
		this.mFavorite = favorite;
	}
}
