package ch.garsator.jass.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import ch.garsator.jass.WelcomeActivity;
import ch.garsator.jass.net.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {

	@Before
	public void pointAtThisMachine() {
		System.setProperty("jass.server", "localhost");
	}

	/** Opens Online from the welcome screen and records every status text it shows. */
	private static List<String> openOnline() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("nutzungsvereinbarungAkzeptiert", 1).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<>();
		welcome.getWindow().getDecorView().findViewsWithText(found, "Online", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		// create() leaves the status messages queued, so the watcher sees them all
		ActivityController<OnlineActivity> controller = Robolectric.buildActivity(OnlineActivity.class, intent).create();
		OnlineActivity online = controller.get();
		List<String> shown = new ArrayList<>();
		shown.add(online.statusView.getText().toString());
		online.statusView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		controller.start().resume().visible();
		return shown;
	}

	private static void waitFor(List<String> shown, String status, long millis) throws InterruptedException {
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
			assertEquals(Arrays.asList("connecting", "Suche Server-IP", "Öffne Socket", "Sende Ping", "online"), shown);

			// the acknowledged PING is not sent again
			int packets = server.packets;
			Thread.sleep(500);
			assertEquals(packets, server.packets);
		} finally {
			server.close();
		}
	}

	@Test
	public void showsOfflineAfterTenSecondsWithoutServer() throws Exception {
		List<String> shown = openOnline();
		waitFor(shown, "offline", 12000);
		assertEquals(Arrays.asList("connecting", "Suche Server-IP", "Öffne Socket", "Sende Ping", "offline"), shown);
	}
}
