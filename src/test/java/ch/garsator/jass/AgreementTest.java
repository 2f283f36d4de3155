/*
 * Robolectric tests of the usage agreement gate on the welcome screen: until the preference
 * nutzungsvereinbarungAkzeptiert holds 1, the Schieber button opens NutzungsvereinbarungActivity
 * instead of GameActivity. Each test builds the welcome screen anew, reaches the agreement through
 * openAgreement and reads the stored answer back through accepted. The last two tests check the
 * plain web screen and the agreement asset bundled with the app.
 */
package ch.garsator.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

	/** Fresh statistics below the reminder, so Schieber goes straight to the agreement or game. */
	@Before
	public void freshStatistics() throws Exception {
		FileWriter w = new FileWriter(RuntimeEnvironment.getApplication().getFileStreamPath("Statistik"));
		w.write("{\"partienGestartet\":0,\"partienZuendeGespielt\":0,\"partienGewonnen\":0,\"secondsPlayed\":0,\"nextMarketReminder\":30}\n");
		w.close();
	}

	/**
	 * Clicks the first view in the window whose text matches the resource string; throws if
	 * nothing on screen matches.
	 */
	static void click(Activity activity, int textId) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * -1 means no answer has been stored yet.
	 */
	private static int accepted() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("nutzungsvereinbarungAkzeptiert", -1);
	}

	/**
	 * Fails unless the click started the agreement; the activity is then built from that same
	 * intent, so its extras reach it.
	 */
	private static NutzungsvereinbarungActivity openAgreement(WelcomeActivity welcome) {
		click(welcome, R.string.welcome_schieber);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(NutzungsvereinbarungActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(NutzungsvereinbarungActivity.class, next).setup().get();
	}

	@Test
	public void acceptAfterPageLoadedOpensTheGame() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		NutzungsvereinbarungActivity agreement = openAgreement(welcome);
		View accept = agreement.findViewById(R.id.nutzungsvereinbarungAcceptButton);
		// The accept button stays off until the page reports that it has loaded.
		assertFalse(accept.isEnabled());

		WebView webView = (WebView) agreement.findViewById(R.id.nutzungsvereinbarung);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals("file:///android_asset/nutzungsvereinbarung.html", url);
		// The test calls onPageFinished on the view's client itself to mark the page as loaded.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		assertTrue(accept.isEnabled());

		accept.performClick();
		assertEquals(1, accepted());
		assertTrue(agreement.isFinishing());

		// The same welcome screen now starts the game, so the stored answer is read at each click.
		click(welcome, R.string.welcome_schieber);
		assertEquals(GameActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineStoresZeroAndKeepsTheGameClosed() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		NutzungsvereinbarungActivity agreement = openAgreement(welcome);
		click(agreement, R.string.nutzungsvereinbarung_decline);
		assertEquals(0, accepted());
		assertTrue(agreement.isFinishing());

		// Declining leaves the gate shut: openAgreement asserts that the agreement opens again.
		openAgreement(welcome);
	}

	/** The plain web screen, opened without a page: back closes it. */
	@Test
	public void webScreenWithoutPageClosesOnBack() {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		// Both halves of the key press are sent, as a real press delivers them.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void agreementPageIsShippedWithTheApp() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.nutzungsvereinbarung_url);
		String asset = url.substring("file:///android_asset/".length());
		// read returns -1 at the end of the stream, so an empty asset fails too, as does one whose
		// first byte is 0.
		assertTrue(RuntimeEnvironment.getApplication().getAssets().open(asset).read() > 0);
	}
}
