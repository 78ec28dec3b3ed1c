/*
 * A map item that also carries destination and own-position coordinates as strings, each starting
 * empty. addOverlay in MapsLandscape sets the destination pair from the parsed row, and
 * Marker.onTap reads it to build the share link.
 */
package com.vallerel.android.aesmata;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MyOverlayItem  extends OverlayItem
{
	public String destLatt = "";
    public String destLong = "";
    
    public String myLatt = "";
    public String myLong = "";
	
	public MyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	
	public String getDestLatt() {
		return destLatt;
	}

	public void setDestLatt(String destLatt) {
		this.destLatt = destLatt;
	}

	public String getDestLong() {
		return destLong;
	}

	public void setDestLong(String destLong) {
		this.destLong = destLong;
	}

	public String getMyLatt() {
		return myLatt;
	}

	public void setMyLatt(String myLatt) {
		this.myLatt = myLatt;
	}

	public String getMyLong() {
		return myLong;
	}

	public void setMyLong(String myLong) {
		this.myLong = myLong;
	}
}
