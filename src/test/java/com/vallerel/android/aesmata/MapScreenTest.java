/*
 * Shared tests for the two live map screens; JUnit runs each test once per subclass, which
 * supplies only screen() and type(). Before each test, four camera rows go into the locations
 * table, and the screen is opened with its type extra and given time to finish loading. Tests then
 * feed GPS fixes through the shadow LocationManager and read the banner texts, background, sound
 * players, map centre and overlays. fix() idles the main looper after each fix, so the screen has
 * reacted before any assert.
 */
package com.vallerel.android.aesmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.PrintStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The live map's jobs; MapsTest and MapsLandscapeTest run them in each of its two screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapScreenTest {
	/** The user's position; the stored cameras lie about 300 m and 700 m north of it, and far away. */
	static final double HOME_LAT = 3.139, HOME_LNG = 101.6869;

	/**
	 * Installed afresh for each test instance, so players only holds sounds from the current test.
	 */
	final List<MediaPlayer> players = TestSupport.recordPlayers();
	ActivityController<? extends Activity> controller;
	Activity activity;
	MapView mapView;

	/** The screen and the type extra that MainActivity starts it with. */
	abstract Class<? extends Activity> screen();

	/**
	 * The type extra, "p" or "l", as MainActivity passes it.
	 */
	abstract String type();

	@Before
	public void storeCamerasAndOpen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// Near lies 0.0027 degrees of latitude north of home, about 0.0027 × 111.2 km ≈ 0.30 km,
		// so the banner shows 0.3km. Mid lies 0.0063 degrees north, about 0.7 km.
		store(db, "Near", "80", "3.141700", "101.686900");
		store(db, "Mid", "90", "3.145300", "101.686900");
		store(db, "Far", "110", "3.300000", "101.900000");
		// Its latitude "x" cannot be parsed, so this row must be left off the map.
		store(db, "Broken", "60", "x", "101.686900");
		db.close();

		controller = Robolectric.buildActivity(screen(), new Intent(context, screen()).putExtra("type", type())).setup();
		activity = controller.get();
		mapView = (MapView) activity.findViewById(R.id.MapView);
		// The screen loads the cameras off the main thread behind a ProgressDialog. Waiting until
		// it is dismissed makes sure the markers exist.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		TestSupport.waitFor(() -> !progress.isShowing());
	}

	private static void store(SQLiteDatabase db, String name, String speed, String latt, String lng) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("speed", speed);
		cv.put("latt", latt);
		cv.put("long", lng);
		db.insert("locations", null, cv);
	}

	private void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The location callback is posted to the main looper, so the screen handles the fix only
		// once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String banner(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int bannerBackground() {
		// The resource id the banner's background was created from, to tell the alert background
		// from the normal one.
		return shadowOf(activity.findViewById(R.id.bottomTable).getBackground()).getCreatedFromResId();
	}

	private Marker marker() {
		// Returns the first Marker among the overlays; other overlays are skipped.
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof Marker) {
				return (Marker) overlay;
			}
		}
		throw new AssertionError("no marker overlay");
	}

	@Test
	public void opensWithAMarkerPerParsableCameraAtItsPoint() {
		assertEquals(18, mapView.getZoomLevel());
		Marker marker = marker();
		// Three markers for four rows, because Broken is skipped.
		assertEquals(3, marker.size());
		for (int i = 0; i < marker.size(); i++) {
			OverlayItem item = marker.createItem(i);
			if (item.getTitle().equals("Near")) {
				// The point is stored as integer millionths of a degree, so dividing by 1E6 and
				// allowing 1E-5 tolerates the rounding.
				assertEquals(3.1417, item.getPoint().getLatitudeE6() / 1E6, 1E-5);
				assertEquals(101.6869, item.getPoint().getLongitudeE6() / 1E6, 1E-5);
			}
		}
	}

	@Test
	public void alertsForTheNearestCameraInRangeAndSoundsOnce() {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipperText);
		fix(HOME_LAT, HOME_LNG);
		// Near at 0.3 km and Mid at 0.7 km both fall within the default 1000 m, and the banner
		// names only the nearest.
		assertEquals("AES Mata at 0.3km", banner(R.id.TextViewHelp));
		assertEquals("Speed Limit  80km/h", banner(R.id.TextViewHelp2));
		assertEquals(R.drawable.alertbg, bannerBackground());
		assertTrue(flipper.isFlipping());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());

		fix(HOME_LAT, HOME_LNG);
		// A second fix while still in range makes no new player, so the sound plays once each time
		// the user enters range.
		assertEquals(1, players.size());

		// (2.5, 101.0) is tens of kilometres from every camera, so the alert clears and the
		// flipper stops.
		fix(2.5, 101.0);
		assertEquals("Hohoho.. No AES Mata", banner(R.id.TextViewHelp));
		assertEquals(R.drawable.bgpattern, bannerBackground());
		assertFalse(flipper.isFlipping());

		fix(HOME_LAT, HOME_LNG);
		// Re-entering range after leaving it sounds again.
		assertEquals(2, players.size());

		// The sound setting is read at each alert, so turning it off mid-session keeps the banner
		// updating but plays nothing.
		activity.getSharedPreferences("AESMata", 0).edit().putString("sound", "OFF").commit();
		fix(2.5, 101.0);
		fix(HOME_LAT, HOME_LNG);
		assertEquals("Speed Limit  80km/h", banner(R.id.TextViewHelp2));
		assertEquals(2, players.size());
	}

	@Test
	public void rechecksTheCurrentFixEveryTenSeconds() {
		fix(HOME_LAT, HOME_LNG);
		TextView status = (TextView) activity.findViewById(R.id.TextViewHelp);
		// Clearing the text means only the timed recheck can bring it back.
		status.setText("");
		// idleFor advances the clock by ten seconds and runs the recheck posted for then. Doing it
		// twice shows the recheck repeats.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("AES Mata at 0.3km", status.getText().toString());
		status.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("AES Mata at 0.3km", status.getText().toString());
	}

	@Test
	public void doubleTapBringsTheMapBackToTheCurrentFix() {
		fix(HOME_LAT, HOME_LNG);
		// Moves the map away, so only the double tap can bring it back to the fix.
		mapView.getController().animateTo(new GeoPoint(0, 0));
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Events at t, t+60, t+120 and t+180 ms at the same point form two quick taps, well
			// within the double-tap timeout.
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 100, 100, 0));
		}
		// The centre is compared in integer millionths; for example, 3.139 × 1E6 cast to int gives
		// 3139000.
		assertEquals((int) (HOME_LAT * 1E6), mapView.getMapCenter().getLatitudeE6());
		assertEquals((int) (HOME_LNG * 1E6), mapView.getMapCenter().getLongitudeE6());
	}

	@Test
	public void markerTapShowsTheCameraAndSharesItsPoint() throws Exception {
		Marker marker = marker();
		int near = 0;
		// Searches for Near by title instead of assuming the marker order.
		while (!marker.createItem(near).getTitle().equals("Near")) {
			near++;
		}
		// onTap returns true when it has handled the tap and shown the dialog.
		assertTrue(marker.onTap(near));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Near", shadowOf(dialog).getTitle().toString());
		assertEquals("Speed limit : 80km/h", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		// The share link carries the stored strings unchanged as center=lat,long, URL-encoded, so
		// the comma becomes %2C.
		assertTrue(share.getDataString().contains(URLEncoder.encode("center=3.141700,101.686900", "UTF-8")));

		marker.onTap(near);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void leavingAndClosingReleaseWakeLockLocationCursorAndDatabase() {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// While the screen is in front, it holds a wake lock and two location listeners.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
		// Pausing and stopping must release both, and restarting and resuming must take them
		// again.
		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		controller.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// After destroy, the private fields locationCursor and db, read by name, must be closed.
		assertTrue(((Cursor) ReflectionHelpers.getField(activity, "locationCursor")).isClosed());
		assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(activity, "db")).isOpen());
	}

	@Test
	public void closingBeforeTheCamerasAreLoadedReleasesTheWakeLock() throws Exception {
		final CountDownLatch closed = new CountDownLatch(1);
		final Thread main = Thread.currentThread();
		PrintStream out = System.out;
		// Holds the loader at its first line, which prints "Get Data", until the screen is closed.
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String line) {
				try {
					// Only threads other than the test's own are held, so the test can still print
					// while the loader waits.
					if (Thread.currentThread() != main) {
						closed.await();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				super.println(line);
			}
		});
		final Dialog progress;
		try {
			ActivityController<? extends Activity> early = Robolectric.buildActivity(screen(),
					new Intent(activity, screen()).putExtra("type", type())).setup();
			progress = ShadowDialog.getLatestDialog();
			// The screen is closed while its loader is still held, and the wake lock must be
			// released anyway.
			early.pause().stop().destroy();
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		} finally {
			// Released in finally, so the loader can never stay blocked, even when an assert
			// fails.
			closed.countDown();
			System.setOut(out);
		}
		// Once released, the loader finishes on a closed screen and must still dismiss its
		// progress dialog.
		TestSupport.waitFor(() -> !progress.isShowing());
	}
}
