/*
 * Shows a map of the AES points stored in the local locations table and warns when the device
 * comes within a preset distance of one. onCreate builds the views, takes a wake lock, turns on
 * the my-location overlay, shows a progress dialog and starts mLoadDataProcess on a worker thread.
 * That thread runs addOverlay, which fills aesMap and hands one Marker overlay to the UI thread.
 * The loader's handler then dismisses the dialog, starts GPS updates through initLocation and
 * schedules mCheckSpeed, which repeats every 10 seconds. The GPS listener and mCheckSpeed both
 * pass positions to checkAES, which finds the nearest point in range and updates the status texts,
 * background, flipper and alert sound.
 */
package com.vallerel.android.aesmata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements both gesture listener interfaces so that one GestureDetector, fed from
 * dispatchTouchEvent, can report double taps; of the listener methods, only onDoubleTap acts.
 */
public class MapsLandscape extends MapActivity implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener{
	
	public ViewFlipper mFlipper;
	LinearLayout mapRelativeLayout = null;
	MapView mapView = null;
	MapController mapController = null;
	MyLocationOverlay myLocationOverlay = null;
	private SQLiteDatabase db = null;
	private Cursor locationCursor = null;
	/**
	 * Point data keyed by name. addOverlay fills it on the loader thread and checkAES reads it;
	 * when rows share a name, only the last one read is kept.
	 */
	HashMap aesMap = new HashMap();
	boolean myLocation = false;
	public TextView statusText = null;
	public TextView statusText2 = null;
	public TableLayout bottomTable = null;
	public ProgressDialog pd;
	public GeoPoint previousGeoPoint = null;
	public long previousTime = 0;
	public boolean stillLoading = false;
	private SharedPreferences mPrefs;
	/**
	 * Alert radius in metres, read from the "distance" preference with a default of "1000";
	 * checkAES counts only points strictly closer than this.
	 */
	public float presetDistance = 0;
	public PowerManager.WakeLock wakeLock = null;
	public LocationManager locationManager = null;
	public LocationListener locationListener = null;
	/**
	 * Latch for the alert sound. 0 means no sound has played since the device was last out of
	 * range, and 1 means it has already played; checkAES sets and resets it.
	 */
	public int playSound = 0;
	/**
	 * Created with the activity on the main thread, so mCheckSpeed runs on the UI thread and may
	 * touch views.
	 */
	private final Handler mHandler = new Handler();
	private GestureDetector mGestureDetector;

    private final Runnable mLoadDataProcess = new Runnable() {
    	// This Handler is built along with the activity on the main thread. handleMessage
    	// therefore runs there even though the message is sent from the loader thread, which is
    	// why dialog and map work is done here and not in run.
    	Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			pd.dismiss();
    			stillLoading = false;
    			// The device position may not be known yet; if so the map stays where it is, and
    			// runOnFirstFix below recentres it once a fix arrives.
    			if(myLocationOverlay.getMyLocation() != null){
        		 	mapView.getController().animateTo(myLocationOverlay.getMyLocation());
        		 	checkAES(myLocationOverlay.getMyLocation());
        	 	}
    			
    			initLocation();
    			// The first periodic check comes 10 seconds after loading ends; mCheckSpeed
    			// re-posts itself, so checks repeat until onDestroy removes it.
    			mHandler.postDelayed(mCheckSpeed, 10000);
    			
    			myLocationOverlay.runOnFirstFix(new Runnable() { 
    	        	public void run() { 
    	        	 	if(myLocationOverlay.getMyLocation() != null){
    	           			mapView.getController().animateTo(myLocationOverlay.getMyLocation());
    	        	 	}
    	        	}
    	        	});
    		}
    	};
        public void run() {
        	// Runs on the thread started in onCreate, so the database read in addOverlay does not
        	// block the UI thread; the empty message then hands control back to the main-thread
        	// handler.
        	stillLoading = true;
        	System.out.println("Get Data");
        	addOverlay();
            handler.sendEmptyMessage(0);
        }
    };
	
    private final Runnable mCheckSpeed = new Runnable() {
    	public void run() {
    		System.out.println("Check Speed Here");
    		if(myLocationOverlay.getMyLocation() != null)
    			checkAES(myLocationOverlay.getMyLocation());
    		// Re-posting at the end keeps a fixed 10-second cycle on mHandler.
    		mHandler.postDelayed(mCheckSpeed, 10000);
        }
    };
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps);
        
        mPrefs = getSharedPreferences("AESMata", MODE_PRIVATE);
        // A stored value that is not a number makes parseFloat throw here.
        presetDistance = Float.parseFloat(mPrefs.getString("distance", "1000"));
        
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on and wakes it; released in onPause and onDestroy, taken again in onResume.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // With reference counting off, one release undoes any number of acquires, so the acquires
        // in onCreate and onResume pair with the single release in onPause.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        
        statusText = (TextView)findViewById(R.id.TextViewHelp);
        statusText2 = (TextView)findViewById(R.id.TextViewHelp2);
        statusText.setText("AES MATA");
        statusText2.setText("AES MATA");
        
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/red.ttf");
        statusText.setTypeface(type);
        statusText2.setTypeface(type);
        
        
        bottomTable = (TableLayout)findViewById(R.id.bottomTable);
        mFlipper = (ViewFlipper) this.findViewById(R.id.flipperText);
        
        mapView = (MapView)findViewById(R.id.MapView);
        mapView.setClickable(true);
        mGestureDetector = new GestureDetector(this, this);
        mapController = mapView.getController();
        mapController.setZoom(18); 
        mapRelativeLayout = (LinearLayout) findViewById(R.id.layout_zoom);
      	// Moves the map's zoom controls into the layout_zoom container.
      	mapRelativeLayout.addView(mapView.getZoomControls());
      	mapView.displayZoomControls(true);
        
      	try{
	      	myLocation = true;
	        myLocationOverlay = new MyLocationOverlay(this, mapView);
	    	myLocationOverlay.enableMyLocation();
	    	mapView.getOverlays().add(myLocationOverlay);
	    	mapView.postInvalidate();
      	}catch(Exception e){
      		e.printStackTrace();
      	}
      	
      	 // Indeterminate and not cancelable, so the dialog stays up until the loader's handler
      	 // dismisses it.
      	 pd = ProgressDialog.show(this, "", "Populate AES Mata..", 
            true, false);
      	 Thread thread = new Thread(mLoadDataProcess);
         thread.start();
        
    }
    
	
	@Override 
	protected void onResume() { 
	 System.out.println("########### onResume ###########"); 
	 super.onResume(); 
	 wakeLock.acquire();
	 // locationManager stays null until loading finishes and initLocation runs, so an onResume
	 // before then only re-enables the overlay; initLocation registers the listener itself.
	 myLocationOverlay.enableMyLocation();
	 if(locationManager != null)
		 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	} 
	
	@Override 
	protected void onPause() { 
	 super.onPause(); 
	 wakeLock.release();
	 myLocationOverlay.disableMyLocation();
	 if(locationManager != null)
		 locationManager.removeUpdates(locationListener);
	} 
	
	/**
	 * Registers a GPS listener with zero minimum time and distance, so every fix the provider
	 * delivers goes straight to checkAES; it is called from the loader's handler on the UI thread.
	 */
	public void initLocation(){
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		 
        locationListener = new LocationListener() {
			
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
	        		// Converts degrees to the integer micro-degrees GeoPoint needs; 3.1390035
	        		// becomes 3139003, because the cast drops the fraction.
	        		int lat = (int) (location.getLatitude() * 1e6); 
	            	int lng = (int) (location.getLongitude() * 1e6);
	            	GeoPoint point = new GeoPoint(lat, lng);
	            	System.out.println("TUNG onLocationChanged == **********");
	            	checkAES(point);
				}
			}
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				System.out.println("TUNG1 ============= ********** onStatusChanged");
			}
			
			@Override
			public void onProviderEnabled(String provider) {
				System.out.println("TUNG1 ============= ********** onProviderEnabled");
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				System.out.println("TUNG1 ============= ********** onProviderDisabled");
			}
		};
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	
	
	/**
	 * Required by MapActivity; false reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
	        return false;
	}
	
	public Intent getIntent(){
		return super.getIntent();
	}
	
	@Override
    protected void onDestroy () 
    {
        super.onDestroy();
        if(locationCursor != null)
        	locationCursor.close();
        if(db != null)
        	db.close();
        // If the activity ends before loading finishes, locationManager is still null and
        // removeUpdates throws. The empty catch swallows that, and in that case mCheckSpeed was
        // never posted.
        try{ 
	        if(wakeLock != null)
	        	wakeLock.release();
	        myLocationOverlay.disableMyLocation();
	        locationManager.removeUpdates(locationListener);
	        mHandler.removeCallbacks(mCheckSpeed);
        }catch(Exception e){
        	
        }
    }
	
	/**
	 * Returns metres, as Location.distanceBetween does.
	 */
	public float getDistanceInMeters(GeoPoint myLoc, GeoPoint destLoc){
		// Converts micro-degrees back to degrees as doubles for Location.distanceBetween, which
		// writes its result into dist[0].
		double lat1 = myLoc.getLatitudeE6()/1E6;
		double lng1 = myLoc.getLongitudeE6()/1E6;
		double lat2 = destLoc.getLatitudeE6()/1E6;
		double lng2 = destLoc.getLongitudeE6()/1E6;
		float[] dist = new float[1];
		Location.distanceBetween(lat1,lng1,lat2,lng2,dist);
		
	    return dist[0];	
	}
	
	public void checkAES(GeoPoint point1) {
		System.out.println("CHECK SPEED --");
		// Because the best distance starts at presetDistance, it ends below presetDistance only if
		// some point was in range. With 1000 m and points at 1200, 640 and 300 m, the 1200 m point
		// is skipped, 640 is taken, then 300 replaces it along with its limit.
		float nearestAES = presetDistance;
		String limitFound = "";
		if(aesMap != null && aesMap.size() >0){
			if(aesMap != null && aesMap.size() > 0){
				Set keys = aesMap.keySet();
				Iterator it = keys.iterator();
				while(it.hasNext()){
					AESData aesData = (AESData)aesMap.get(it.next().toString());
					try{
					 	// A row whose coordinates do not parse throws here and is skipped by the
					 	// empty catch below.
					 	GeoPoint point2 = new GeoPoint((int)(Double.parseDouble(aesData.getLatt()) *1E6),(int)(Double.parseDouble(aesData.getLongt()) *1E6));
					 	float dist = getDistanceInMeters(point1,point2); 
					 	if(dist < presetDistance){
					 		if( nearestAES > dist){
					 			nearestAES = dist;
					 			limitFound = aesData.getLimit();
					 		}
					 	}
					}catch(Exception e){
						
					}
				}
			}
		}
		
		try{
			if(nearestAES < presetDistance){
			   	DecimalFormat dec = new DecimalFormat("#.##");
			    // Shows metres as kilometres with at most two decimals: 300 m gives "0.3km" and
			    // 640 m gives "0.64km".
			    statusText.setText("AES Mata at " + dec.format((nearestAES/1000.00f)) +"km");
			    statusText2.setText("Speed Limit  " + limitFound  +"km/h");
			    bottomTable.setBackgroundResource(R.drawable.alertbg);
				
			   mFlipper.startFlipping();
			   mFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
			   mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
			   // The sound plays only on the first check inside range. The else branch resets the
			   // latch, so leaving range and coming back sounds the alert again.
			   if(playSound == 0){
				   playSound = 1;
				   playSound();
			   }
			}else{
				// Stops the text rotation and returns to the first child so the status line is
				// visible.
				mFlipper.stopFlipping();
				mFlipper.stopFlipping();
				mFlipper.setDisplayedChild(0);
				bottomTable.setBackgroundResource(R.drawable.bgpattern);
				statusText.setText("Hohoho.. No AES Mata");
				playSound = 0;
			}
		} catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Runs on the loader thread. It reads every row of locations into aesMap, builds one overlay
	 * item per point whose coordinates parse, and posts the Marker to the UI thread; each item's
	 * title is the name and its snippet the speed limit, which Marker.onTap shows.
	 */
	public void addOverlay() {
		
		db = new DatabaseHelper(this).getWritableDatabase();
		/* place all locations into overlay */
		locationCursor = db.rawQuery("select long, latt, name, speed from locations",null);
		if(locationCursor != null && locationCursor.getCount()>0) {
			// Since the count is above zero, this moves from before the first row onto row 0, so
			// the do-while reads each row once.
			locationCursor.moveToNext();
			do 
			{
				AESData aesData = new AESData();
				// Column indexes follow the select order long, latt, name, speed, so latitude is
				// index 1 and longitude index 0.
				aesData.setLatt(locationCursor.getString(1));
				aesData.setLongt(locationCursor.getString(0));
				aesData.setName(locationCursor.getString(2));
				aesData.setLimit(locationCursor.getString(3));
				aesMap.put(aesData.getName(), aesData);
			}
			while(locationCursor.moveToNext());
		}
		
		final List<Overlay> mapOverlay = mapView.getOverlays();
		Drawable cam = getResources().getDrawable(R.drawable.camera);
		// One marker overlay holds every point and is added to the map once, after the loop, on the
		// UI thread that draws the map.
		final Marker marker = new Marker(cam, this);
			if(aesMap != null && aesMap.size() > 0){
			Set keys = aesMap.keySet();
			Iterator it = keys.iterator();
			while(it.hasNext()){
				AESData aesData = (AESData)aesMap.get(it.next().toString());
				try{ 
					// Uses the same micro-degree conversion as checkAES; a row that does not parse
					// is skipped by the empty catch.
					MyOverlayItem myOverlayItem = new MyOverlayItem(new GeoPoint((int)(Double.parseDouble(aesData.getLatt()) *1E6),(int)(Double.parseDouble(aesData.getLongt()) *1E6)),aesData.getName(),aesData.getLimit());
					 myOverlayItem.setDestLatt(aesData.getLatt());
					 myOverlayItem.setDestLong(aesData.getLongt());	
					 // Marker.addOverlay calls populate after each item, so the overlay stays
					 // consistent as it grows.
					 marker.addOverlay(myOverlayItem);
				}catch(Exception e){
					
				}
			 }
		   }
		   
		  runOnUiThread(new Runnable() {
			  public void run() {
				  mapOverlay.add(marker);
				  mapView.postInvalidate();
			  }
		  });
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before normal dispatch, so double taps are caught even
		// when the map takes the event; super's result is returned unchanged.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Recentres on the current position when one is known; returning false leaves the event
	 * unconsumed.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		if(myLocationOverlay.getMyLocation() != null){
     			mapView.getController().animateTo(myLocationOverlay.getMyLocation());
		}
		return false;
	}
	
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	
	/**
	 * Plays the raw alert only when the "sound" preference is ON, ignoring case, with ON as the
	 * default; each player is released when playback completes. MediaPlayer.create returns null
	 * when it fails, and the resulting exception is caught and printed.
	 */
	public void playSound(){
		try
        {
     	   if("ON".equalsIgnoreCase(mPrefs.getString("sound", "ON"))){
     		   MediaPlayer mp =MediaPlayer.create(this, R.raw.alert);
	   	   	   mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
	   	   	   });
	   	   	   mp.start();
     	   }
        }catch(Exception e){
     	   e.printStackTrace();
        }
	} 
}
