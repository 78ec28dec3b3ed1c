package com.vallerel.android.aesmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registration for push messages at start, and the push messages themselves. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("AESMata", Context.MODE_PRIVATE);

	/** Starts the service with the intent, as Android does. */
	private static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void newDeviceRegistersLogsInAndSavesTheId() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		deliver(registration);
		TestSupport.waitFor(() -> !"0".equals(prefs.getString("regid", "0")));
		String regId = prefs.getString("regid", null);
		assertEquals(GCMRegistrar.getRegistrationId(app), regId);
		assertEquals(List.of(regId), server.vendor.loggedInKeys());
	}

	@Test
	public void knownButUnsavedIdIsSavedOnlyWhenTheServerAnswersOk() throws Exception {
		GCMRegistrar.setRegistrationId(app, "known-key");
		TestSupport.useUnreachableProxy();
		Robolectric.buildActivity(MainActivity.class).setup();
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("0", prefs.getString("regid", "0"));

		TestSupport.useProxy(server.vendor.port());
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> "known-key".equals(prefs.getString("regid", "0")));
		assertEquals(List.of("known-key"), server.vendor.loggedInKeys());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void messageShowsANotificationThatOpensItsLinkOrTheAppAndSounds() throws Exception {
		final List<MediaPlayer> players = TestSupport.recordPlayers();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[] links = { "http://www.vendor.example/aes/news.html", null };
		for (int i = 0; i < links.length; i++) {
			final int sent = i + 1;
			deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "AES Mata " + sent)
					.putExtra("message", "New cameras").putExtra("link", links[i]));
			TestSupport.waitFor(() -> players.size() == sent && players.get(sent - 1).isPlaying());
			Notification notification = shadowOf(manager).getNotification(1);
			assertEquals("AES Mata " + sent, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("New cameras", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			if (links[i] != null) {
				assertEquals(Intent.ACTION_VIEW, tap.getAction());
				assertEquals(links[i], tap.getDataString());
			} else {
				assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
				assertEquals("New cameras", tap.getCharSequenceExtra("alert").toString());
			}
		}
	}
}
