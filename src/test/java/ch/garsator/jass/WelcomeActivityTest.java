/*
 * Checks that the welcome screen upgrades stored preferences to version 2 before anything else:
 * old-format values are turned into the new codes, unknown keys are dropped and defaults from both
 * preference files are filled in. Each test seeds the store and builds the activity, then reads
 * the store back.
 */
package ch.garsator.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void upgradesVersionZeroPreferencesAndFillsDefaults() {
		// Without "jassPrefVersion" the store counts as version 0. These are old-format values, a
		// boolean for "wys" and an unknown key.
		prefs().edit().putString("trumpf", "Ecke*1,Herz*1,Schaufel*1,Kreuz*1,").putString("obenabe", "Obenabe*1,")
				.putString("username", "Toi").putBoolean("wys", false).putString("qxzbvm", "x")
				.putString("cardset", "swiss").commit();

		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		SharedPreferences p = prefs();
		// After setup the store is at version 2, whatever version it started from.
		assertEquals(2, p.getInt("jassPrefVersion", 0));
		assertEquals("2211", p.getString("trumpf", null));
		assertEquals("3", p.getString("obenabe", null));
		// The version-0 upgrade clears the old "username" and "wys" values to empty strings, and
		// "swiss" is no card set the upgrade keeps, so "cardset" ends as "french".
		assertEquals("", p.getString("username", null));
		assertEquals("", p.getString("wys", null));
		assertFalse(p.contains("qxzbvm"));
		// defaults from both preference files, repaired card display values
		assertEquals("3", p.getString("undeufe", null));
		assertEquals("", p.getString("slalom", null));
		assertEquals("1000", p.getString("zielPunkte", null));
		assertEquals("500", p.getString("guiSleep", null));
		assertEquals("french", p.getString("cardset", null));
		assertEquals("ltr", p.getString("f\u00e4cherrichtung", null));
		assertEquals("6toAs", p.getString("kartensortierung", null));
		// The development-mode label stays hidden in this build.
		assertEquals(View.GONE, activity.findViewById(R.id.textDevelopmentMode).getVisibility());
	}

	@Test
	public void versionOneKeepsOtherValuesAndMapsTrumpfOne() {
		// From version 1 only trumpf "1" is mapped, to "1122"; name and card set are kept, and
		// "wys" true becomes "offiziell".
		prefs().edit().putInt("jassPrefVersion", 1).putString("trumpf", "1").putString("username", "Du")
				.putBoolean("wys", true).putString("cardset", "german").commit();

		Robolectric.buildActivity(WelcomeActivity.class).setup();

		assertEquals("1122", prefs().getString("trumpf", null));
		assertEquals("Du", prefs().getString("username", null));
		assertEquals("offiziell", prefs().getString("wys", null));
		assertEquals("german", prefs().getString("cardset", null));
	}
}
