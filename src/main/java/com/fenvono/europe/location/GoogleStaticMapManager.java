/*
 * Builds a static map image request URL centred on a coordinate, with fixed zoom, size and scale
 * that MercatorProjection also reads to work out bounds.
 */
package com.fenvono.europe.location;

public class GoogleStaticMapManager {

	public static int getMapZoom() {
		return 13;
	}
	
	public static int getMapWidth() {
		return 640;
	}
	
	public static int getMapHeight() {
		return 640;
	}
	
	public static int getMapScale() {
		return 2;
	}
	
	
	/**
	 * The system property europe.staticmap.url replaces the base address when set; language is
	 * appended as given.
	 */
	public static String getMapUrl(double latitude, double longitude, String language) {
		String baseUrl = System.getProperty("europe.staticmap.url", "https://maps.googleapis.com/maps/api/staticmap");
		return baseUrl + "?center=" + latitude + "," + longitude + "&zoom=" + getMapZoom() + "&size=" + getMapWidth() +
			"x" + getMapHeight() + "&scale=" + getMapScale() + "&sensor=false&language=" + language;
	}

	
}
