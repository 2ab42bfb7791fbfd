/*
 * Converts latitude and longitude to and from Web Mercator world coordinates on a 256-unit tile,
 * scales them by zoom, and derives the geographic box a static map covers. getBoundsForStaticMap
 * projects the centre, shifts it by half the image size in pixels at that zoom, and converts both
 * corners back.
 */
package com.fenvono.europe.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MercatorProjection {
	
	private static final double TILE_SIZE = 256d;
	
	private static final double PIXEL_ORIGIN = TILE_SIZE / 2d;
	
	private static final double PIXELS_PER_LNG_RADIAN = TILE_SIZE / (2d * Math.PI);
	
	private static final double PIXELS_PER_LNG_DEGREE = TILE_SIZE / 360d;
	
	
	public static LatLngBounds getBoundsForStaticMap(LatLng coordinate, int zoom, int width, int height) {
		double latPoint = latitudeToPoint(coordinate.latitude);
		double lngPoint = longitudeToPoint(coordinate.longitude);
		
		// Sizes are capped at the static map size, so a 1000x400 request is treated as 640x400.
		if (width > GoogleStaticMapManager.getMapWidth()) {
			width = GoogleStaticMapManager.getMapWidth();
		}
		
		if (height > GoogleStaticMapManager.getMapHeight()) {
			height = GoogleStaticMapManager.getMapHeight();
		}
		
		// World y grows southwards, so south-west lies down (+height/2) and left (-width/2);
		// integer halving drops a pixel for odd sizes.
		double swLatPoint = movePointInPixels(latPoint, height / 2, zoom);
		double swLngPoint = movePointInPixels(lngPoint, (width / 2) * -1, zoom);
		
		double neLatPoint = movePointInPixels(latPoint, (height / 2) * -1, zoom);
		double neLngPoint = movePointInPixels(lngPoint, width / 2, zoom);
		
		return new LatLngBounds(
			new LatLng(
				pointToLatitude(swLatPoint), 
				pointToLongitude(swLngPoint)
			), 
			new LatLng(
				pointToLatitude(neLatPoint), 
				pointToLongitude(neLngPoint)
			)
		);
	}
	
	public static double latitudeToPoint(double latitude) {
		double siny = Math.sin(degreesToRadians(latitude));
		
	    // At latitude 0 the log term is 0, giving 128, the tile centre; northern latitudes give
	    // smaller values and southern ones larger.
	    return PIXEL_ORIGIN + 0.5 * Math.log((1 + siny) / (1 - siny)) * -PIXELS_PER_LNG_RADIAN;
	}
	
	public static double pointToLatitude(double point) {
		double l = (point - PIXEL_ORIGIN) / -PIXELS_PER_LNG_RADIAN;
		double e = Math.pow(Math.E, 2 * l);
		return radiansToDegrees(Math.asin((e - 1) / (1 + e)));
	}

	// Longitude conversions.	
	public static double longitudeToPoint(double longitude) {
		return PIXEL_ORIGIN + PIXELS_PER_LNG_DEGREE * longitude;
	}
	
	public static double pointToLongitude(double point) {
		return (point - PIXEL_ORIGIN) / PIXELS_PER_LNG_DEGREE;
	}
	
	public static double pointToPixel(double point, int zoom) {
		// Each zoom level doubles the scale; at zoom 13 a point is multiplied by 8192.
		return (1 << zoom) * point;
	}
	
	public static double pixelToPoint(double pixel, int zoom) {
		return pixel / (1 << zoom);
	}
	
	public static double movePointInPixels(double point, int offset, int zoom) {
		double pixels = pointToPixel(point, zoom);
		
		return pixelToPoint((pixels + offset), zoom);
	}
	
	public static double degreesToRadians(double degrees) {
		return (Math.PI / 180d) * degrees;
	}
	
	public static double radiansToDegrees(double radians) {
		return radians / (Math.PI / 180d);
	}
	
}
