/*
 * Helpers the tests share: a JUnit rule that runs a server from example.vendor for each test, a
 * recorder for the MediaPlayers the app creates, and waitFor, which keeps running the main looper
 * until a condition holds or ten seconds pass. The rule routes the app's http traffic to its
 * server through the JVM proxy properties. Those properties are JVM-wide, so whichever of
 * useProxy, useUnreachableProxy or serve ran last decides where every later http request goes,
 * until after() clears them.
 */
package com.vallerel.android.aesmata;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import example.vendor.VendorServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the stand-in server behind the proxy, and waiting for the app's threads. */
final class TestSupport {
	private TestSupport() {
	}

	/** Runs the stand-in server for a test; the app's http URLs reach it through the proxy setting. */
	static class Server extends ExternalResource {
		/**
		 * The running server; serve() replaces it.
		 */
		VendorServer vendor;

		/** Restarts the server on the given list file. */
		void serve(Path list) throws IOException {
			// Stops the old server before starting the new one, so the proxy never points at a
			// server that was left running.
			if (vendor != null) {
				vendor.stop();
			}
			vendor = new VendorServer(list);
			useProxy(vendor.port());
		}

		@Override
		protected void before() throws IOException {
			// Each test starts on the default camera list.
			serve(VendorServer.LIST);
		}

		@Override
		protected void after() {
			vendor.stop();
			// Clearing the properties keeps the proxy from reaching into the next test.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	static void useProxy(int port) {
		// Java's standard networking reads these properties for plain http connections, so every
		// http URL the app opens goes to this port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Points the proxy at a port where nothing listens. */
	static void useUnreachableProxy() throws IOException {
		// Binding port 0 finds a free port, and closing the socket at once leaves nothing
		// listening there, so connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			useProxy(socket.getLocalPort());
		}
	}

	/** Lets the alert sound play under Robolectric and records each MediaPlayer that the app creates, on any thread. */
	static List<MediaPlayer> recordPlayers() {
		// A copy-on-write list, because players are added from the app's threads while the test
		// reads the list.
		List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Gives every data source a 400 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/** Runs the main looper until the app's background work makes the condition true. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the tasks posted to the main thread, such as the results the app's background
			// threads post back.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails with "timed out" once the ten seconds have passed without the condition
			// holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
