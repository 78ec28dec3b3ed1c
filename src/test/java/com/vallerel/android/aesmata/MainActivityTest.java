/*
 * Checks the start screen through its public views: the labels, and the Update flow that fetches
 * the camera list over http into the locations table. It also covers the buttons that open the
 * maps and the like page, and those that change the sound and distance settings. Each test gets a
 * fresh server from the TestSupport.Server rule. It reads the AESMata preferences that
 * MainActivity writes, so firsttime, sound and distance are checked where the app keeps them.
 * Update runs in the background, so update() clicks, then idles the main looper until the progress
 * dialog gives way to the result dialog.
 */
package com.vallerel.android.aesmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AESMata", 0);

	private MainActivity start() {
		// setup() runs the activity through create, start and resume, so its views and listeners
		// are ready.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks Update and waits for the dialog that reports how it went. */
	private AlertDialog update(MainActivity activity) throws Exception {
		activity.updateButton.performClick();
		// The click shows a ProgressDialog at once, before the background fetch has finished.
		final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof ProgressDialog);
		// A newer dialog than the progress one can only be the result, and the progress dialog
		// must already be dismissed by then.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		assertFalse(progress.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static long storedCameras() {
		// A second helper opens the same database file, so this count sees the rows the activity
		// wrote.
		return DatabaseUtils.queryNumEntries(new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(),
				"locations");
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsTitleButtonsAndDistances() {
		MainActivity activity = start();
		assertEquals("AES MATA", activity.titleText.getText().toString());
		assertEquals("AES Live", activity.liveButton.getText().toString());
		assertEquals("Update AES Mata Map", activity.updateButton.getText().toString());
		assertEquals("Like", activity.likeButton.getText().toString());
		assertEquals("Alert Sound On", activity.soundButton.getText().toString());
		Spinner spinner = (Spinner) activity.findViewById(R.id.distanceSpinner);
		assertEquals(5, spinner.getCount());
		assertEquals("1 KM", spinner.getSelectedItem());
	}

	@Test
	public void updateStoresTheServersListAndReportsSuccess() throws Exception {
		AlertDialog result = update(start());
		assertEquals("Success", shadowOf(result).getTitle().toString());
		// The rule's default list holds four cameras, and each becomes one row.
		assertEquals(4, storedCameras());
		Cursor row = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select speed, latt, long from locations where name = ?", new String[] { "Jalan Ipoh KM 5" });
		assertTrue(row.moveToFirst());
		// Values are stored exactly as the server's strings, for example speed 60 and latitude
		// 3.190800 with its trailing zeros.
		assertEquals("60 3.190800 101.684500", row.getString(0) + " " + row.getString(1) + " " + row.getString(2));
		// firsttime becomes "N" only after a successful update; the Live button checks it.
		assertEquals("N", prefs.getString("firsttime", "Y"));
	}

	@Test
	public void updateFailsWhenTheServerCantBeReachedEvenAfterASuccess() throws Exception {
		MainActivity activity = start();
		assertEquals("Success", shadowOf(update(activity)).getTitle().toString());
		// A dead proxy after an earlier success must still fail, so the update always fetches
		// anew.
		TestSupport.useUnreachableProxy();
		AlertDialog result = update(activity);
		assertEquals("Failed", shadowOf(result).getTitle().toString());
		assertTrue(message(result).contains("make sure your internet connection is enabled"));
	}

	@Test
	public void updateFailsAndStoresNothingWhenTheAnswerIsNotTheWholeList() throws Exception {
		// Two bad answers: a page that is not JSON, and JSON whose second camera lacks limit.
		// Either one fails the whole update instead of storing the valid part.
		String[] answers = { "<html>Service unavailable</html>",
				"{\"data\":[{\"id\":\"1\",\"name\":\"A\",\"limit\":\"90\",\"latt\":\"3.1\",\"long\":\"101.6\"},"
						+ "{\"id\":\"2\",\"name\":\"B\",\"latt\":\"3.2\",\"long\":\"101.7\"}]}" };
		MainActivity activity = start();
		for (String answer : answers) {
			// The temporary file is removed when the JVM exits.
			Path page = Files.createTempFile("not-the-list", ".txt");
			page.toFile().deleteOnExit();
			Files.write(page, answer.getBytes());
			// Restarts the server so it answers with this file instead of the camera list.
			server.serve(page);
			AlertDialog result = update(activity);
			assertEquals("Failed", shadowOf(result).getTitle().toString());
			assertTrue(message(result).startsWith("Failed to update AES Mata map."));
			// Zero rows and firsttime still "Y" show that a failed update writes nothing at all.
			assertEquals(0, storedCameras());
			assertEquals("Y", prefs.getString("firsttime", "Y"));
		}
	}

	@Test
	public void liveAsksForAnUpdateFirstThenOpensTheChosenMap() {
		MainActivity activity = start();
		activity.liveButton.performClick();
		// Until one update has succeeded, Live shows the First Time Use dialog instead of opening
		// a map.
		assertEquals("First Time Use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		prefs.edit().putString("firsttime", "N").commit();
		// The positive button leads to Maps with type p, and the neutral button to MapsLandscape
		// with type l.
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
		Class<?>[] screens = { Maps.class, MapsLandscape.class };
		String[] types = { "p", "l" };
		for (int i = 0; i < buttons.length; i++) {
			activity.liveButton.performClick();
			AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Live Map Help", shadowOf(help).getTitle().toString());
			help.getButton(buttons[i]).performClick();
			// Idling delivers the click's work, so the started activity reaches the shadow before
			// it is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(types[i], started.getStringExtra("type"));
		}
	}

	@Test
	public void likeViewsThePage() {
		MainActivity activity = start();
		activity.likeButton.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://www.facebook.com/exampledev", started.getDataString());
	}

	@Test
	public void soundButtonFlipsTheStoredSettingAndItsLabel() {
		// The setting is stored before start, so the label must come from the preferences when the
		// activity starts.
		prefs.edit().putString("sound", "OFF").commit();
		MainActivity activity = start();
		assertEquals("Alert Sound Off", activity.soundButton.getText().toString());
		activity.soundButton.performClick();
		assertEquals("ON", prefs.getString("sound", null));
		assertEquals("Alert Sound On", activity.soundButton.getText().toString());
		activity.soundButton.performClick();
		assertEquals("OFF", prefs.getString("sound", null));
		assertEquals("Alert Sound Off", activity.soundButton.getText().toString());
	}

	@Test
	public void distanceSpinnerStoresEachChoiceAndShowsTheStoredOne() {
		// The choices are 100, 500, 1000, 2000 and 5000 metres, so a stored "5000" selects
		// position 4. With nothing stored, the default "1 KM" is position 2.
		prefs.edit().putString("distance", "5000").commit();
		MainActivity activity = start();
		Spinner spinner = (Spinner) activity.findViewById(R.id.distanceSpinner);
		assertEquals(4, spinner.getSelectedItemPosition());
		String[] metres = { "100", "500", "1000", "2000", "5000" };
		for (int i = 0; i < metres.length; i++) {
			spinner.setSelection(i);
			// The spinner's selection callback is posted to the main looper, so idling runs it
			// before the preference is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(metres[i], prefs.getString("distance", null));
		}
	}

	@Test
	public void optionsMenuHoldsSettings() {
		MainActivity activity = start();
		// A RoboMenu lets onCreateOptionsMenu inflate into a menu without an action bar.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
	}

	@Test
	public void remoteImageIsTheBitmapAtTheUrlOrNull() throws Exception {
		// A file URL reads the bundled 32-pixel camera icon; a file that does not exist gives null
		// instead of an exception.
		Bitmap bitmap = Utils.getRemoteImage(new File("src/main/res/drawable/camera.png").toURI().toString());
		assertEquals(32, bitmap.getWidth());
		assertNull(Utils.getRemoteImage(new File("src/main/res/drawable/none.png").toURI().toString()));
	}
}
