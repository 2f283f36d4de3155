/*
 * Robolectric tests for the dialogs that the welcome screen puts between the Schieber button and
 * the game: a version error, a run-until warning and a market reminder, plus the info dialog. The
 * tests trigger them by writing the app's private files before the activity starts: "Statistik", a
 * one-line JSON of play counts and the next reminder threshold, and "Version" followed by the
 * build's versionCode. They then press a dialog button and check which activity started or what
 * the statistics file now holds.
 */
package ch.garsator.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionDialogsTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void write(File file, String text) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	private static void writeStatistics(int finished, int nextMarketReminder) throws Exception {
		// The same count goes into started and finished games; the reminder threshold is written
		// as given.
		write(app().getFileStreamPath("Statistik"), "{\"partienGestartet\":" + finished + ",\"partienZuendeGespielt\":"
				+ finished + ",\"partienGewonnen\":0,\"secondsPlayed\":0,\"nextMarketReminder\":" + nextMarketReminder + "}\n");
	}

	private static int storedReminder() throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(app().getFileStreamPath("Statistik")));
		// Only the first line is read, matching the single line that writeStatistics writes.
		JSONObject json = new JSONObject(r.readLine());
		r.close();
		return json.getInt("nextMarketReminder");
	}

	/** The version file of this build, as the app's background refresh stores it. */
	private static void writeVersionFile(String text) throws Exception {
		int versionCode = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
		// The file name carries this build's versionCode, so another build's version file would
		// not be the one read.
		write(new File(app().getFilesDir(), "Version" + versionCode), text);
	}

	@Before
	public void acceptedAndFreshStatistics() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("nutzungsvereinbarungAkzeptiert", 1).commit();
		// Zero finished games against a threshold of 30 keeps the reminder away, so only tests
		// that raise the count see it.
		writeStatistics(0, 30);
	}

	/** Starts Welcome, presses Schieber and returns the dialog it shows. */
	private static AlertDialog schieber(WelcomeActivity welcome) {
		AgreementTest.click(welcome, R.string.welcome_schieber);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets the dialog that the click posts appear; if no dialog opens, this can
		// return an older one or null.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String started(WelcomeActivity welcome) {
		// getNextStartedActivity removes the intent it returns, so each call reports only starts
		// since the last call; null means nothing started.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void infoShowsVersionNameAndCloses() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AgreementTest.click(welcome, R.string.welcome_info);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message begins with the app name and version name.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Jass 1.0"));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
	}

	@Test
	public void emptyVersionFileBlocksTheGame() throws Exception {
		writeVersionFile("");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog dialog = schieber(welcome);
		// An empty version file stops the game: no activity starts until the negative button,
		// which opens InfoActivity.
		assertEquals(app().getString(R.string.dialog_version_error_msg), shadowOf(dialog).getMessage().toString());
		assertNull(started(welcome));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(InfoActivity.class.getName(), started(welcome));
	}

	@Test
	public void runUntilWarnsWithTheDateThenContinues() throws Exception {
		writeVersionFile("{\"runUntil\":\"31.12.2030\"}");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog dialog = schieber(welcome);
		// The runUntil date appears in the warning as written, and OK lets the game start.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("31.12.2030"));
		assertNull(started(welcome));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(GameActivity.class.getName(), started(welcome));
	}

	@Test
	public void reminderLaterPostponesToTheNextStep() throws Exception {
		// Thirty finished games reach the threshold of 30, so the reminder shows.
		writeStatistics(30, 30);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog dialog = schieber(welcome);
		assertEquals(app().getString(R.string.dialog_market_reminder_title), shadowOf(dialog).getTitle().toString());
		press(dialog, AlertDialog.BUTTON_NEUTRAL);
		// "Later" moves the threshold from 30 to 60 without starting the game; the next click goes
		// straight to GameActivity, as 30 finished games are now below 60.
		assertEquals(60, storedReminder());
		assertNull(started(welcome));

		AgreementTest.click(welcome, R.string.welcome_schieber);
		assertEquals(GameActivity.class.getName(), started(welcome));
	}

	@Test
	public void reminderNeverDisablesIt() throws Exception {
		writeStatistics(120, 120);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		press(schieber(welcome), AlertDialog.BUTTON_NEGATIVE);
		// "Never" stores Integer.MAX_VALUE, a threshold the int game count cannot exceed.
		assertEquals(Integer.MAX_VALUE, storedReminder());
	}
}
