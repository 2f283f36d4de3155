/*
 * Robolectric tests that walk the settings screens as a user does: Welcome, then PrefActivity,
 * then the JassPrefActivity that a chosen entry opens. They check summaries, input checks and
 * stored values. Activities are never started by Robolectric itself, so each step reads the intent
 * the previous activity recorded and builds the next activity from it. Everything the screens
 * write lands in the application's default SharedPreferences, which prefs() reads back for the
 * assertions.
 */
package ch.garsator.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The same store the activities read and write, so a value seeded here is seen by them and a
	 * value they save can be checked here.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Before
	public void accepted() {
		// Robolectric gives each test fresh preferences, so the acceptance flag is set again
		// before every test; the welcome clicks below expect it in order to start the next
		// activity.
		prefs().edit().putInt("nutzungsvereinbarungAkzeptiert", 1).commit();
	}

	/** Taps the preference with the given key in the activity's list, as a user does. */
	private static void tap(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		// The adapter also holds headers and categories, so only Preference items whose key
		// matches are clicked; the position doubles as the item id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				// Idling the main looper runs what the click posted, so the next getLatestDialog
				// or getNextStartedActivity sees the dialog or intent it caused.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key that is not on this screen, for example "trumpf" on the display screen, fails here
		// rather than later with a null.
		throw new AssertionError("no preference " + key);
	}

	/** Welcome, Settings, then the given entry of PrefActivity: the JassPrefActivity it opens. */
	private static JassPrefActivity openSettings(String entry) {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AgreementTest.click(welcome, R.string.welcome_settings);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// The intent is only inspected, not launched; the next line builds the activity from it.
		assertEquals(PrefActivity.class.getName(), next.getComponent().getClassName());
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class, next).setup().get();
		tap(pref, entry);
		next = shadowOf(pref).getNextStartedActivity();
		assertEquals(JassPrefActivity.class.getName(), next.getComponent().getClassName());
		// Built from the recorded intent, so what PrefActivity put into it decides which
		// preferences show: "prefReglement" gives trumpf but no username, "prefAnzeige" the
		// reverse.
		return Robolectric.buildActivity(JassPrefActivity.class, next).setup().get();
	}

	@Test
	public void rulesShowSummariesAndKeepOneGameType() {
		JassPrefActivity activity = openSettings("prefReglement");
		ListPreference trumpf = (ListPreference) activity.findPreference("trumpf");
		assertEquals("Schaufel und Kreuz doppelt", trumpf.getSummary().toString());
		assertEquals("dreifach", activity.findPreference("obenabe").getSummary().toString());
		assertEquals("1000", activity.findPreference("zielPunkte").getSummary().toString());
		assertEquals("nein", activity.findPreference("trumpfNachSchieben").getSummary().toString());
		assertEquals("normal", activity.findPreference("guiSleep").getSummary().toString());
		assertEquals("Fächer von links, 6 bis As\nFranzösische Karten",
				activity.findPreference("faecherStyleDialog").getSummary().toString());
		// The rules screen does not list this key at all.
		assertNull(activity.findPreference("kiSpielstärke"));

		// Emptying all four game types chooses no game type at all; the screen answers by storing
		// "1111" for trumpf, with the summary "alle einfach", and shows a toast.
		for (String key : new String[] {"trumpf", "obenabe", "undeufe", "slalom"})
			((ListPreference) activity.findPreference(key)).setValue("");
		assertEquals("1111", prefs().getString("trumpf", null));
		assertEquals("alle einfach", trumpf.getSummary().toString());
		assertEquals(activity.getString(R.string.toast_keine_spielart_gewaehlt), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the name entry, types the name and presses OK; returns the error dialog, if any. */
	private static AlertDialog enterName(JassPrefActivity activity, String name) {
		tap(activity, "username");
		// The input is an AlertDialog, so if no error dialog follows it stays the latest alert
		// dialog; the return line relies on this.
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditTextPreference) activity.findPreference("username")).getEditText().setText(name);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// Null means no new alert dialog appeared after OK, which means the name was accepted.
		return latest == input ? null : latest;
	}

	@Test
	public void displaySettingsCheckTheUserName() {
		JassPrefActivity activity = openSettings("prefAnzeige");
		assertNull(activity.findPreference("trumpf"));
		// With nothing stored, the summary shows "Du".
		assertEquals("Du", activity.findPreference("username").getSummary().toString());

		assertNull(enterName(activity, "Max"));
		assertEquals("Max", prefs().getString("username", null));
		assertEquals("Max", activity.findPreference("username").getSummary().toString());

		AlertDialog error = enterName(activity, "");
		// An empty name opens an error dialog whose OK button only closes it.
		assertEquals(activity.getString(R.string.dialog_benutzername_leer_msg), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(error.isShowing());

		error = enterName(activity, "Max Muster");
		// "Max Muster" has its space after "Max", at zero-based index 3, which the message reports
		// as position 4; the rejected name leaves "Max" stored.
		assertTrue(shadowOf(error).getMessage().toString().contains("Position 4"));
		assertEquals("Max", prefs().getString("username", null));
	}

	private static Bitmap preview(Dialog dialog) {
		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) dialog
				.findViewById(R.id.imageViewPreviewFaecher)).getDrawable()).getBitmap();
		// The copy holds the pixels as they are now, so a later redraw of the ImageView cannot
		// change the "before" image that the comparison uses.
		return shown.copy(shown.getConfig(), false);
	}

	/**
	 * Native graphics make bitmaps hold real pixels; without them, sameAs could not tell two
	 * previews apart.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cardStyleDialogPreviewsAndStoresOnDismiss() {
		JassPrefActivity activity = openSettings("prefAnzeige");
		tap(activity, "faecherStyleDialog");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CardStyleDialog);

		int[] buttons = {R.id.buttonFaecherLeftRight, R.id.buttonFaecherAsSechs, R.id.buttonFaecherKartenbilder};
		// Each button must change the preview. Starting from french, ltr and 6toAs, the three
		// clicks switch to german, rtl and Asto6.
		for (int id : buttons) {
			Bitmap before = preview(dialog);
			dialog.findViewById(id).performClick();
			assertFalse(before.sameAs(preview(dialog)));
		}
		// Robolectric's heap class is 16 MB, below 32: the new set's cards are drawn at 0.8 of
		// their images, which are as large as the card back
		assertEquals(Math.round(BitmapCache.cardBackBitmap.getWidth() * 0.8f), BitmapCache.lastWidth);
		// While the dialog is open the new choices only show in the preview; the store still holds
		// french until the dialog is dismissed.
		assertEquals("french", prefs().getString("cardset", null));
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("german", prefs().getString("cardset", null));
		assertEquals("rtl", prefs().getString("fächerrichtung", null));
		assertEquals("Asto6", prefs().getString("kartensortierung", null));
	}
}
