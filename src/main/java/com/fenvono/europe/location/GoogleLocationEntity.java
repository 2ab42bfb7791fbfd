/*
 * Pairs a map coordinate with a title string as two public fields.
 */
package com.fenvono.europe.location;

import com.google.android.gms.maps.model.LatLng;

public class GoogleLocationEntity {
	
	public LatLng latlng;
	
	public String locationTitle;

}
