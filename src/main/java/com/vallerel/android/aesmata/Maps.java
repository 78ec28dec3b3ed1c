/*
 * Shows a map centred on the device's position and warns when that position comes within a preset
 * distance of a stored camera point. onCreate sets up the views, a wake lock and the location
 * overlay, then starts a worker thread that loads the locations table into aesMap and builds a
 * marker overlay. When loading ends, a main-thread handler dismisses the progress dialog, starts
 * GPS updates and schedules a check every 10 seconds. Each GPS fix or timer tick calls checkAES,
 * which finds the nearest entry in range, updates the status texts and flipper, and plays an alert
 * once per approach.
 */
package com.vallerel.android.aesmata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Maps extends MapActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here, such
	 * as the repeating mCheckSpeed, run on the UI thread.
	 */
	private final Handler				mHandler			= new Handler();
	private GestureDetector				mGestureDetector;
	private SharedPreferences			mPrefs;

	public ViewFlipper					mFlipper;

	LinearLayout						mapRelativeLayout	= null;
	MapView								mapView				= null;
	MapController						mapController		= null;
	MyLocationOverlay					myLocationOverlay	= null;

	private SQLiteDatabase				db					= null;
	private Cursor						locationCursor		= null;

	/**
	 * Keyed by the location name, so a later row with the same name replaces an earlier one. It is
	 * filled on the worker thread in addOverlay and read by checkAES.
	 */
	HashMap								aesMap				= new HashMap();

	boolean								myLocation			= false;
	public TextView						statusText			= null;
	public TextView						statusText2			= null;
	public TableLayout					bottomTable			= null;

	public GeoPoint						previousGeoPoint	= null;
	public long							previousTime		= 0;
	public boolean						stillLoading		= false;
	/**
	 * Distance in metres read from the "distance" preference, which defaults to 1000. It is both
	 * the cutoff for a warning and the starting value for the nearest-distance search.
	 */
	public float						presetDistance		= 0;
	public PowerManager.WakeLock		wakeLock			= null;

	public LocationManager				locationManager		= null;
	public LocationListener				locationListener	= null;
	/**
	 * 0 means the alert may play; checkAES sets it to 1 after playing and back to 0 once nothing
	 * is in range.
	 */
	public int							playSound			= 0;

	public ProgressDialog	pd;

	private final Runnable	mLoadDataProcess	= new Runnable() {

													// This handler is built when the runnable is built,
													// on the main thread, so handleMessage can dismiss
													// the dialog and touch the map.
													private Handler	handler	= new Handler() {
																						@Override
																						public void handleMessage(
																								Message msg) {
																							pd.dismiss();
																							stillLoading = false;

																							if (myLocationOverlay.getMyLocation() != null) {
																								mapView.getController()
																										.animateTo(
																												myLocationOverlay.getMyLocation());
																								checkAES(
																										myLocationOverlay.getMyLocation());
																							}
																							// GPS updates begin only after loading, so
																							// locationManager stays null until then; onResume
																							// and onPause check for that.
																							initLocation();
																							mHandler.postDelayed(mCheckSpeed, 10000);
																							// Covers the case where the overlay had no fix yet
																							// when loading finished: the map recentres and
																							// checks once the first fix arrives.
																							myLocationOverlay
																									.runOnFirstFix(new Runnable() {
																										public void run() {
																											if (myLocationOverlay
																													.getMyLocation() != null) {
																												mapView.getController()
																														.animateTo(
																																myLocationOverlay
																																		.getMyLocation());
																												checkAES(
																														myLocationOverlay
																																.getMyLocation());
																											}
																										}
																									});
																						}
																					};

													@Override
													public void run() {
														stillLoading = true;
														System.out
																.println("Get Data");
														// Runs on the worker thread; the overlay it builds
														// is attached to the map through runOnUiThread.
														addOverlay();
														handler.sendEmptyMessage(0);
													}

												};

	private final Runnable	mCheckSpeed			= new Runnable() {
													@Override
													public void run() {
														System.out
																.println("Check Speed Here");
														if (myLocationOverlay
																.getMyLocation() != null) {
															checkAES(myLocationOverlay
																	.getMyLocation());
														}
														// Reschedules itself, so the check repeats every 10
														// seconds until onDestroy removes the callback.
														mHandler.postDelayed(
																mCheckSpeed,
																10000);
													}
												};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// A missing "type" extra or "p" in any case gives portrait; any other value gives
		// landscape.
		String orientationType = getIntent().getStringExtra("type");

		if (orientationType == null) {
			orientationType = "p";
		}
		if ("p".equalsIgnoreCase(orientationType)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.maps);
		mPrefs = getSharedPreferences("AESMata", MODE_PRIVATE);

		// The preference is stored as a string, so a non-numeric value throws
		// NumberFormatException here.
		presetDistance = Float.parseFloat(mPrefs.getString("distance", "1000"));

		// Android Locking
		PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on and wakes it while the map is shown; released in onPause and onDestroy,
		// taken again in onResume.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		// With reference counting off, the extra acquire in onResume needs no matching release; a
		// single release in onPause frees the lock.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		// Initialize TextView
		statusText = (TextView) findViewById(R.id.TextViewHelp);
		statusText2 = (TextView) findViewById(R.id.TextViewHelp2);

		statusText.setText("AES MATA");
		statusText2.setText("AES MATA");

		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/red.ttf");

		statusText.setTypeface(type);
		statusText2.setTypeface(type);

		bottomTable = (TableLayout) findViewById(R.id.bottomTable);
		mFlipper = (ViewFlipper) findViewById(R.id.flipperText);

		mapView = (MapView) findViewById(R.id.MapView);
		mapView.setClickable(true);
		mGestureDetector = new GestureDetector(this, this);

		mapController = mapView.getController();
		mapController.setZoom(18);
		mapRelativeLayout = (LinearLayout) findViewById(R.id.layout_zoom);
		mapRelativeLayout.addView(mapView.getZoomControls());

		mapView.displayZoomControls(true);
		// A failure here is printed and startup continues.
		try {
			myLocation = true;
			myLocationOverlay = new MyLocationOverlay(this, mapView);
			myLocationOverlay.enableMyLocation();
			mapView.getOverlays().add(myLocationOverlay);
			mapView.postInvalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The dialog cannot be cancelled by the user; only the loading handler dismisses it.
		pd = ProgressDialog.show(this, "", "Populate AES Mata..", true,
				false);
		new Thread(mLoadDataProcess).start();

		// Ad view
		AdView adView = (AdView) findViewById(R.id.ad);
		adView.loadAd(new AdRequest());
	}

	@Override
	protected void onResume() {
		System.out.println("########### onResume ###########");
		super.onResume();
		wakeLock.acquire();
		myLocationOverlay.enableMyLocation();
		if (locationManager != null) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0L, 0.0f, locationListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		myLocationOverlay.disableMyLocation();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	public void initLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {

			public void onLocationChanged(android.location.Location location) {

				if (location != null) {
					// Degrees are scaled to whole microdegrees as GeoPoint needs, so a latitude of
					// 3.139003 becomes 3139003.
					int lat = (int) (location.getLatitude() * 1E6);
					int lng = (int) (location.getLongitude() * 1E6);
					GeoPoint point = new GeoPoint(lat, lng);

					System.out.println("TUNG onLocationChanged == **********");
					checkAES(point);
				}

			};

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				System.out
						.println("TUNG1 ============= ********** onStatusChanged");
			};

			public void onProviderEnabled(String provider) {
				System.out
						.println("TUNG1 ============= ********** onProviderEnabled");
			};

			public void onProviderDisabled(String provider) {
				System.out
						.println("TUNG1 ============= ********** onProviderDisabled");
			};

		};
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0L, 0.0f, locationListener);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public Intent getIntent() {

		return super.getIntent();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (locationCursor != null) {
			locationCursor.close();
		}
		if (db != null) {
			db.close();
		}
		try {

			if (wakeLock != null) {
				wakeLock.release();
			}
			myLocationOverlay.disableMyLocation();
			// Inside the try because locationManager is still null if the activity ends before
			// loading finishes; any exception is ignored.
			locationManager.removeUpdates(locationListener);
			mHandler.removeCallbacks(mCheckSpeed);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns metres, as Location.distanceBetween does.
	 */
	public float getDistanceInMeters(GeoPoint p1, GeoPoint p2) {

		// Converts microdegrees back to degrees, so 3139003 becomes 3.139003.
		double lat1 = p1.getLatitudeE6() / 1E6;
		double lng1 = p1.getLongitudeE6() / 1E6;
		double lat2 = p2.getLatitudeE6() / 1E6;
		double lng2 = p2.getLongitudeE6() / 1E6;
		float[] dist = new float[1];

		Location.distanceBetween(lat1, lng1, lat2, lng2, dist);
		return dist[0];
	}

	public void checkAES(GeoPoint p1) {

		System.out.println("CHECK SPEED --");

		// Starting at presetDistance means only closer entries can replace it; limitFound stays
		// empty when none do.
		float nearestAES = presetDistance;
		String limitFound = "";

		if (aesMap != null && aesMap.size() > 0) {
			if (aesMap.size() > 0) {
				Set keys = aesMap.keySet();
				Iterator it = keys.iterator();

				while (it.hasNext()) {
					Object key = it.next();
					AESData aesData = (AESData) aesMap.get(key.toString());
					// An entry whose coordinates fail to parse is skipped without notice.
					try {
						float dist = getDistanceInMeters(
								p1,
								new GeoPoint((int) (Double.parseDouble(aesData
										.getLatt()) * 1E6), (int) (Double
										.parseDouble(aesData.getLongt()) * 1E6)));

						// With presetDistance 1000 and entries at 800 m and 450 m, the result is
						// 450 m with the second entry's limit. An entry at exactly 1000 m is not
						// counted.
						if (dist < presetDistance && nearestAES > dist) {
							nearestAES = dist;
							limitFound = aesData.getLimit();
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		try {
			// For 450 m the text reads "AES Mata at 0.45km"; 1234 m would show 1.23.
			if (nearestAES < presetDistance) {
				DecimalFormat dec = new DecimalFormat("#.##");

				statusText.setText("AES Mata at "
						+ dec.format(nearestAES / 1000) + "km");
				statusText2.setText("Speed Limit  " + limitFound + "km/h");
				bottomTable.setBackgroundResource(R.drawable.alertbg);
				mFlipper.startFlipping();
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), android.R.anim.fade_in));
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), android.R.anim.fade_out));
				// The alert plays once when an entry first comes into range, not on every check
				// while it stays in range.
				if (playSound == 0) {
					playSound = 1;
					playSound();
				}
			} else {
				// Out of range, the flipper goes back to its first child, the normal background
				// returns and the alert is armed again.
				mFlipper.stopFlipping();
				mFlipper.stopFlipping();
				mFlipper.setDisplayedChild(0);

				bottomTable.setBackgroundResource(R.drawable.bgpattern);
				statusText.setText("Hohoho.. No AES Mata");

				playSound = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void addOverlay() {

		// The database and cursor are kept in fields so onDestroy can close them.
		db = new DatabaseHelper(this).getWritableDatabase();

		// Column order sets the indexes read below: 0 is long, 1 is latt, 2 is name, 3 is speed.
		locationCursor = db.rawQuery("select long, latt, name, speed"
				+ " from locations", null);

		if ((locationCursor != null) && (locationCursor.getCount() > 0)) {
			// Moves from before the first row onto the first; the count check ensures that row
			// exists, and the do-while reads it before advancing.
			locationCursor.moveToNext();

			do {
				AESData aesData = new AESData();
				aesData.setLatt(locationCursor.getString(1));
				aesData.setLongt(locationCursor.getString(0));
				aesData.setName(locationCursor.getString(2));
				aesData.setLimit(locationCursor.getString(3));
				aesMap.put(aesData.getName(), aesData);

			} while (locationCursor.moveToNext());
		}

		mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.camera);

		// A single Marker overlay holds an item for every entry in aesMap.
		final Marker marker = new Marker(drawable, this);

		if (aesMap.size() > 0) {
			Set keys = aesMap.keySet();
			Iterator it = keys.iterator();

			while (it.hasNext()) {
				Object key = it.next();
				AESData aesData = (AESData) aesMap.get(key.toString());

				try {
					MyOverlayItem myOverlayItem = new MyOverlayItem(
							new GeoPoint((int) (Double.parseDouble(aesData
									.getLatt()) * 1E6), (int) (Double
									.parseDouble(aesData.getLongt()) * 1E6)),
							aesData.getName(), aesData.getLimit());

					myOverlayItem.setDestLatt(aesData.getLatt());
					myOverlayItem.setDestLong(aesData.getLongt());

					marker.addOverlay(myOverlayItem);
				} catch (Exception ex) {
				}

			}

		}

		// The map's overlay list is changed on the UI thread because this method runs on the
		// worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mapView.getOverlays().add(marker);
				mapView.postInvalidate();
			}
		});

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch goes to the gesture detector first, and normal dispatch then proceeds, so
		// double taps are seen without blocking map panning.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (myLocationOverlay.getMyLocation() != null) {
			// A double tap recentres the map on the current fix, if there is one.
			mapView.getController().animateTo(myLocationOverlay.getMyLocation());
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void playSound() {
		try {
			// The "sound" preference defaults to ON; any other value turns the alert off.
			String sound = mPrefs.getString("sound", "ON");

			if ("ON".equalsIgnoreCase(sound)) {
				// Each alert creates its own player, which the completion listener releases once
				// playback ends.
				MediaPlayer mp = MediaPlayer.create(this, R.raw.alert);
				// on complete listener is set for the media player
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// 'mp' is the media player that finished playing;
						// release it.
						mp.release();
					}
				});
				mp.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
