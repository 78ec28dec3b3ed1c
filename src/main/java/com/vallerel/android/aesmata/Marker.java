/*
 * Draws one shared marker image for a list of MyOverlayItem points and opens a dialog when one is
 * tapped. The maps library reads the items through size and createItem, and addOverlay appends to
 * the list and calls populate so the library reads them again. onTap shows the item title, plus
 * its snippet as the speed limit. The dialog offers one button that opens a share link built from
 * the item's destination coordinates and one that closes it.
 */
package com.vallerel.android.aesmata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.net.URLEncoder;
import java.util.ArrayList;

public class Marker extends ItemizedOverlay {

	private ArrayList<MyOverlayItem> mOverlays = new ArrayList<MyOverlayItem>();
	
	/**
	 * onTap uses this to build the dialog and start the share activity; only the two-argument
	 * constructor sets it.
	 */
	Context mContext;
	
	public Marker(Drawable defaultMarker) {
		// boundCenterBottom places the image so its bottom centre sits on the point.
		super(boundCenterBottom(defaultMarker));
	}
	
	public Marker(Drawable defaultMarker, Context context) {
	  super(boundCenterBottom(defaultMarker));
	  mContext = context;
	}

	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	
	public int size() {
		return mOverlays.size();
	}
	
	public void addOverlay(MyOverlayItem overlay) {
	    mOverlays.add(overlay);
	    // populate must follow each change so the library refreshes its cached items from size and
	    // createItem.
	    populate();
	}
	
	protected boolean onTap(int index) {
		  System.out.println("==== TOUCH HERE");
		  final MyOverlayItem item = mOverlays.get(index);
		  AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		  dialog.setIcon(R.drawable.camera);
		  dialog.setTitle(item.getTitle());
		  
		  System.out.println(item.getDestLatt());
		  System.out.println(item.getDestLong());
		  System.out.println(item.getMyLatt());
		  System.out.println(item.getMyLong());
		  
		  final String destLatt = item.getDestLatt();
		  final String destLong = item.getDestLong();
		  final String speedLimit =item.getSnippet();
		  dialog.setMessage("Speed limit : " + speedLimit +"km/h");
		  dialog.setPositiveButton("Share on Facebook", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  // The coordinate strings go unencoded into a static map image URL, and that URL
				  // is then encoded whole as the link parameter, so the icon URL inside it ends up
				  // encoded twice.
				  String shareURL = "http://www.facebook.com/dialog/feed?app_id=YOUR_APP_ID&link=" +
				  		URLEncoder.encode("http://maps.googleapis.com/maps/api/staticmap?center=" + destLatt + "," + destLong +"&zoom=16&size=640x640&maptype=roadmap&markers=icon:" + URLEncoder.encode("http://www.sample-host.example/aes/camera.png") +"|" +destLatt +"," +destLong +"&sensor=false") + 
				  		"&picture=http://www.sample-host.example/aes/icon.png" +
				  		 "&name=" + URLEncoder.encode("Spotted AES Mata here ! Don't fall into the trap !")+ 
				  		 		 "&caption=" + URLEncoder.encode("Using AES Mata, click on the link to see the map") +
				  		 		 "&description="+URLEncoder.encode("http://www.sample-host.example/aes/")+
				  		 		 "&redirect_uri="+URLEncoder.encode("http://www.sample-host.example/aes/")+
				  		 		 "&show_error=false&display=touch";
				  // A view intent on an http URI hands the link to whichever app handles web
				  // pages.
				  Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareURL));  
				  mContext.startActivity(myIntent);
			  }
		  });
		  dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
			    dialog.dismiss();
			  }
		  });
		  dialog.show();
		  return true;
	}
}
