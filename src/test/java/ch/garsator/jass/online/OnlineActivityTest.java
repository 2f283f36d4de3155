/*
 * Robolectric tests of the Online screen's connection to a UDP server on loopback port 25622,
 * answered either by GameServer or by the test's own socket. openOnline records every text the
 * status view shows, so each test can compare the whole sequence. Because the client threads keep
 * running after a test, the controller is kept in a field and the screen is destroyed afterwards,
 * which leaves the port quiet for the next test.
 */
package ch.garsator.jass.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import ch.garsator.jass.WelcomeActivity;
import ch.garsator.jass.net.Connection;
import ch.garsator.jass.net.GameServer;
import ch.garsator.jass.net.Message2;
import ch.garsator.jass.net.MessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {

	private ActivityController<OnlineActivity> controller;

	@Before
	public void pointAtThisMachine() {
		// Every test points the client at this machine; the test that needs an unknown host
		// overrides this value.
		System.setProperty("jass.server", "localhost");
	}

	/** Closes the screen, so its client stops sending to the port the next test uses. */
	@After
	public void closeOnline() {
		// The thread test destroys the screen itself, so it is only destroyed here if still alive.
		if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
	}

	/** Opens Online from the welcome screen and records every status text it shows. */
	private List<String> openOnline() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("nutzungsvereinbarungAkzeptiert", 1).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<>();
		// The welcome button is found by its text; the first view that matches is clicked.
		welcome.getWindow().getDecorView().findViewsWithText(found, "Online", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		// create() leaves the status messages queued, so the watcher sees them all
		controller = Robolectric.buildActivity(OnlineActivity.class, intent).create();
		OnlineActivity online = controller.get();
		List<String> shown = new ArrayList<>();
		// The text present before the watcher exists would otherwise be missing from the list.
		shown.add(online.statusView.getText().toString());
		online.statusView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		// Starting only after the watcher is attached means no status change can go by unseen.
		controller.start().resume().visible();
		return shown;
	}

	private static void waitFor(List<String> shown, String status, long millis) throws InterruptedException {
		// Polls every 50 ms and runs the status updates posted to the main thread. On timeout it
		// simply returns, and the exact-list assertion that follows reports the failure.
		long end = System.currentTimeMillis() + millis;
		while (!shown.contains(status) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void showsOnlineWhenTheServerAnswersAndStopsResending() throws Exception {
		GameServer server = new GameServer();
		server.start();
		try {
			List<String> shown = openOnline();
			waitFor(shown, "online", 5000);
			// The whole list must match, so a missing, extra or reordered status fails.
			assertEquals(Arrays.asList("connecting", "Suche Server-IP", "Öffne Socket", "Sende Ping", "online"), shown);

			// the acknowledged PING is not sent again
			int packets = server.packets;
			Thread.sleep(500);
			// No packet with a sequence number reached the server in the 500 ms after the PONG.
			assertEquals(packets, server.packets);
		} finally {
			server.close();
		}
	}

	@Test
	public void showsOfflineAfterTenSecondsWithoutServer() throws Exception {
		List<String> shown = openOnline();
		// The 12 s wait leaves room beyond the ten seconds named in the test.
		waitFor(shown, "offline", 12000);
		assertEquals(Arrays.asList("connecting", "Suche Server-IP", "Öffne Socket", "Sende Ping", "offline"), shown);
	}

	@Test
	public void showsOfflineWhenTheServerNameIsNotFound() throws Exception {
		// The ".invalid" top-level domain never resolves, so the lookup fails and "Öffne Socket"
		// and "Sende Ping" never show.
		System.setProperty("jass.server", "jassserver.invalid");
		List<String> shown = openOnline();
		waitFor(shown, "offline", 12000);
		assertEquals(Arrays.asList("connecting", "Suche Server-IP", "offline"), shown);
	}

	/** The test answers PING itself, once and then once more as after a lost acknowledgement. */
	@Test
	public void acknowledgesTheServersPacketAlsoWhenItComesAgain() throws Exception {
		// The test binds the server port itself, so it controls what is sent back; the timeout
		// keeps receive from blocking for more than 5 s.
		try (DatagramSocket server = new DatagramSocket(25622, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			openOnline();
			DatagramPacket ping = new DatagramPacket(new byte[10000], 10000);
			// The client's first packet gives the address to answer to.
			server.receive(ping);
			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			new Message2(MessageType.SEQUENCE, 1).encode(sink);
			new Message2(MessageType.PONG).encode(sink);
			// One datagram carries sequence number 1 followed by PONG.
			byte[] pong = sink.toByteArray();
			// The same datagram goes out twice; the client must acknowledge sequence 1 both times,
			// including when the number is already known to it.
			for (int i = 0; i < 2; i++) {
				server.send(new DatagramPacket(pong, pong.length, ping.getSocketAddress()));
				assertTrue("ACK " + i, acknowledged(server, 1));
			}
		}
	}

	/** Reads the client's packets until one acknowledges seq; false after 5 s without. */
	private static boolean acknowledged(DatagramSocket server, int seq) throws IOException {
		DatagramPacket pkg = new DatagramPacket(new byte[10000], 10000);
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			try {
				server.receive(pkg);
			} catch (SocketTimeoutException e) {
				return false;
			}
			// A datagram can hold several messages; they are decoded in turn until its bytes run
			// out.
			ByteArrayInputStream src = new ByteArrayInputStream(pkg.getData(), 0, pkg.getLength());
			while (src.available() > 0) {
				Message2 msg = new Message2(src);
				if (msg.type == MessageType.ACK && msg.getInt(0) == seq) return true;
			}
		}
		return false;
	}

	@Test
	public void closingTheScreenEndsItsThreadsAndClosesItsSocket() throws Exception {
		// Counted before the test starts, as threads from earlier tests may still be running.
		long before = connectionThreads();
		GameServer server = new GameServer();
		server.start();
		try {
			waitFor(openOnline(), "online", 5000);
			OnlineActivity online = controller.get();
			controller.pause().stop().destroy();
			long end = System.currentTimeMillis() + 5000;
			// Waits up to 5 s for this screen's ConnectThread and the extra send loops to end,
			// since they stop on their own threads.
			while ((connectThreadOf(online) || connectionThreads() > before) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertTrue(online.client.socket.isClosed());
			assertFalse(connectThreadOf(online));
			assertTrue(connectionThreads() <= before);
		} finally {
			server.close();
		}
	}

	private static boolean connectThreadOf(OnlineActivity online) {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t instanceof ConnectThread && ((ConnectThread) t).activity == online);
	}

	/** Threads that run a Connection's send loop. */
	private static long connectionThreads() {
		// A thread counts while any frame of its current stack is Connection.run.
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(f -> f.getClassName().equals(Connection.class.getName()) && f.getMethodName().equals("run")))
				.count();
	}
}
