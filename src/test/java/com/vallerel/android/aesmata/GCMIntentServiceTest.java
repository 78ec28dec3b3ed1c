/*
 * Drives registration and push handling end to end under Robolectric. MainActivity starts
 * registration, and the GCMRegistrar stub hands a new id to GCMIntentService. The service logs in
 * with that id at the server behind the proxy, and only then is the id saved as regid in the
 * AESMata preferences. Each test gets a fresh server from the TestSupport.Server rule, so the
 * app's http requests stay on this machine. The service and the login run off the main thread, so
 * each check idles the main looper until the expected state appears.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Registration for push messages at start, and the push messages themselves. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's own preferences, where regid holds the saved id; these tests read a missing regid
	 * as "0", meaning not yet saved.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("AESMata", Context.MODE_PRIVATE);

	/** Starts the service with the intent, as Android does. */
	private static void deliver(Intent intent) {
		// startCommand hands the intent to the IntentService, which handles it on its own worker
		// thread, so callers must wait for its effects with TestSupport.waitFor.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void newDeviceRegistersLogsInAndSavesTheId() throws Exception {
		// With no id stored, starting the activity calls GCMRegistrar.register. The shadow
		// application only records the started service instead of running it, so the test fetches
		// the intent and delivers it itself.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		deliver(registration);
		// regid changes from "0" only after the login has answered, so this wait covers both the
		// service and the login.
		TestSupport.waitFor(() -> !"0".equals(prefs.getString("regid", "0")));
		String regId = prefs.getString("regid", null);
		assertEquals(GCMRegistrar.getRegistrationId(app), regId);
		// Exactly one login reached the server, and it carried the id the registrar issued.
		assertEquals(List.of(regId), server.vendor.loggedInKeys());
	}

	/** Android stops the service once the intent is handled; the login's answer comes after that. */
	@Test
	public void idIsSavedWhenTheLoginAnswersAfterTheServiceHasStopped() throws Exception {
		// asked opens when the login request arrives; stopped holds back the answer until the
		// service has been destroyed.
		final CountDownLatch asked = new CountDownLatch(1), stopped = new CountDownLatch(1);
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer login = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		login.createContext("/", exchange -> {
			asked.countDown();
			try {
				stopped.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The length 2 is the byte count of "OK".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		login.start();
		try {
			// Sends the app's http requests to this server instead of the rule's server.
			TestSupport.useProxy(login.getAddress().getPort());
			Robolectric.buildActivity(MainActivity.class).setup();
			ServiceController<GCMIntentService> service = Robolectric
					.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			// Destroying only after the request has arrived makes sure the login is still in
			// flight when the service stops.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			service.destroy();
			stopped.countDown();
			// The id is saved after destroy, so saving must not depend on the service still being
			// alive.
			TestSupport.waitFor(() -> GCMRegistrar.getRegistrationId(app).equals(prefs.getString("regid", "0")));
		} finally {
			login.stop(0);
		}
	}

	@Test
	public void knownButUnsavedIdIsSavedOnlyWhenTheServerAnswersOk() throws Exception {
		// The registrar already knows an id, but the app has never saved it as regid.
		GCMRegistrar.setRegistrationId(app, "known-key");
		TestSupport.useUnreachableProxy();
		Robolectric.buildActivity(MainActivity.class).setup();
		// A fixed second of idling instead of waitFor, because the expected result is that nothing
		// changes: the login fails, and regid stays "0".
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("0", prefs.getString("regid", "0"));

		// On the second start the server can be reached, so the same known id is logged in and
		// saved.
		TestSupport.useProxy(server.vendor.port());
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> "known-key".equals(prefs.getString("regid", "0")));
		assertEquals(List.of("known-key"), server.vendor.loggedInKeys());
		// No service was started, so a known id never triggers a new registration.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void messageShowsANotificationThatOpensItsLinkOrTheAppAndSounds() throws Exception {
		final List<MediaPlayer> players = TestSupport.recordPlayers();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One message with a link and two without, so both tap targets are checked. Each message
		// must also create its own sound player.
		String[] links = { "http://www.vendor.example/aes/news.html", null, null };
		for (int i = 0; i < links.length; i++) {
			final int sent = i + 1;
			// The RECEIVE action makes the base service call onMessage.
			deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "AES Mata " + sent)
					.putExtra("message", "New cameras " + sent).putExtra("link", links[i]));
			// Waits for the sent-th player to exist and be playing. For example, on the second
			// message players must hold two entries, and the second one must be playing.
			TestSupport.waitFor(() -> players.size() == sent && players.get(sent - 1).isPlaying());
			// Every message is posted under id 1, so each notification replaces the previous one.
			Notification notification = shadowOf(manager).getNotification(1);
			assertEquals("AES Mata " + sent, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("New cameras " + sent, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// The saved intent is the one the notification's PendingIntent would start on a tap.
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			if (links[i] != null) {
				assertEquals(Intent.ACTION_VIEW, tap.getAction());
				assertEquals(links[i], tap.getDataString());
			} else {
				assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
				// Without a link, the tap opens MainActivity and carries the message text in the
				// alert extra.
				assertEquals("New cameras " + sent, tap.getCharSequenceExtra("alert").toString());
			}
		}
	}
}
