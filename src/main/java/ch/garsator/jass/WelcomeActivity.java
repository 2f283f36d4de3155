/*
 * Start screen: on creation it runs the version check, migrates stored preferences to format
 * version 2, fills in defaults, repairs invalid choices and loads the statistics. The Schieber
 * button passes up to three gates before a game starts: an empty version file, a run-until
 * warning, and a market reminder once enough games are finished. startGameOrAgreement then opens
 * the game, or NutzungsvereinbarungActivity if it has not yet been accepted. Settings and online
 * require acceptance too, while Differenzler and info open directly.
 */
package ch.garsator.jass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import ch.garsator.jass.online.OnlineActivity;

public class WelcomeActivity extends Activity {



  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    VersionChecker.checkVersion(this);

    setContentView(R.layout.welcome);

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Stored format version, 0 when missing; 2 is current.
    int prefVersion = prefs.getInt("jassPrefVersion", 0);
    if (prefVersion != 2) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      // Version 0 converts old list-style values to the new codes; the version-1 block below still
      // runs afterwards, since 0 <= 1.
      if (prefVersion == 0) {
        // The trump code depends on the card set: french, or no stored set, gives 1122; anything
        // else gives 2211.
        if ("Ecke*1,Herz*1,Schaufel*1,Kreuz*1,".equals(prefs.getString("trumpf", ""))) {
          if ("french".equals(prefs.getString("cardset", "french")))
            prefsEditor.putString("trumpf", "1122");
          else
            prefsEditor.putString("trumpf", "2211");
          prefsEditor.commit();
        }
        if ("Obenabe*1,".equals(prefs.getString("obenabe", ""))) {
          prefsEditor.putString("obenabe", "3");
          prefsEditor.commit();
        }
        if ("Undeufe*1,".equals(prefs.getString("undeufe", ""))) {
          prefsEditor.putString("undeufe", "3");
          prefsEditor.commit();
        }
        if ("Slalom*1,".equals(prefs.getString("slalom", ""))) {
          prefsEditor.putString("slalom", "3");
          prefsEditor.commit();
        }
        final String username = prefs.getString("username", "");
        // Both stored default names are replaced by an empty name.
        if ("Du".equals(username) || "Toi".equals(username)) {
          prefsEditor.putString("username", "");
          prefsEditor.commit();
        }
        prefsEditor.remove("qxzbvm");
        prefsEditor.commit();
      }

      // Reads here see values committed above, so a trumpf already migrated to 1122 is left as it
      // is; only the value "1" is rewritten.
      if (prefVersion <= 1) {
        if ("1".equals(prefs.getString("trumpf", "")))
          prefsEditor.putString("trumpf", "1122").commit();

        // The boolean wys becomes a string: true or missing gives offiziell, false gives an empty
        // string.
        if (prefs.getBoolean("wys", true))
          prefsEditor.putString("wys", "offiziell").commit();
        else
          prefsEditor.putString("wys", "").commit();
      }
      // Recording version 2 makes the migration run only once.
      prefsEditor.putInt("jassPrefVersion", 2);
      prefsEditor.commit();
    }
    // With readAgain true, defaults from both XML files are applied again, still only to keys
    // without a stored value.
    PreferenceManager.setDefaultValues(this, R.xml.jasspref, true);
    PreferenceManager.setDefaultValues(this, R.xml.jasspref_gui, true);

    // A missing or unknown card set is reset to french.
    final String cardset = prefs.getString("cardset", null);
    if (!"french".equals(cardset) && !"german".equals(cardset))
      prefs.edit().putString("cardset", "french").commit();
    final String fächerrichtung = prefs.getString("f\u00e4cherrichtung", null);
    // Anything but ltr or rtl, including a missing value, becomes ltr.
    if (!"ltr".equals(fächerrichtung) && !"rtl".equals(fächerrichtung))
      prefs.edit().putString("f\u00e4cherrichtung", "ltr").commit();
    final String kartensortierung = prefs.getString("kartensortierung", null);
    // Anything but 6toAs or Asto6 becomes 6toAs.
    if (!"6toAs".equals(kartensortierung) && !"Asto6".equals(kartensortierung))
      prefs.edit().putString("kartensortierung", "6toAs").commit();

    if (VersionChecker.isDevelop)
      findViewById(R.id.textDevelopmentMode).setVisibility(View.VISIBLE);

    Statistics.load(this);
  }


  /**
   * An empty version file shows an error dialog with only a market button, so no game starts from
   * there; a runUntil value shows a warning whose positive button is handled by
   * WelcomeClickListener; the market reminder is checked only when neither applies.
   */
  public void buttonSchieberClicked( View v ) {

    if (VersionChecker.versionFileEmpty) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.dialog_version_error_title);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.setMessage(R.string.dialog_version_error_msg);
      builder.setNegativeButton(R.string.dialog_version_error_market,
                                new WelcomeInfoListener(this));
      builder.show();
    }
    else if (VersionChecker.runUntil != null) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.dialog_version_warning_title);
      builder.setIcon(android.R.drawable.ic_dialog_info);
      // runUntil is formatted into the warning text.
      builder.setMessage(getResources().getString(R.string.dialog_version_warning_msg, VersionChecker.runUntil));
      builder.setNegativeButton(R.string.dialog_version_warning_market,
                                new WelcomeInfoAltListener(this));
      builder.setPositiveButton(R.string.dialog_version_warning_button,
                                new WelcomeClickListener(this));
      builder.show();
    }
    else {
      Statistics stats = Statistics.instance;
      // The reminder is due once finished games reach nextMarketReminder, e.g. 20 finished with
      // the reminder at 20 shows it.
      if (stats.partienZuendeGespielt >= stats.nextMarketReminder) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_market_reminder_title);
        String text = getResources().getString(R.string.dialog_market_reminder_text);
        // Html.fromHtml renders the <br> that joins the two strings.
        text += "<br>" + getResources().getString(R.string.infoActivityMarket);
        builder.setMessage(Html.fromHtml(text));
        builder.setPositiveButton(R.string.dialog_market_reminder_button_market,
                                  new WelcomeInfoResetListener(this, stats));
        builder.setNeutralButton(R.string.dialog_market_reminder_button_later,
                                 new WelcomeStatsListener(this, stats));
        builder.setNegativeButton(R.string.dialog_market_reminder_button_noautoreset,
                                  new WelcomeResetListener(this, stats));
        builder.show();
      }
      else startGameOrAgreement();
    }

  }

  public void buttonDifferenzlerClicked( View v ) {

    final Intent intent = new Intent(this, DifferenzlerActivity.class);
    startActivity(intent);
  }

  /**
   * Opens NutzungsvereinbarungActivity instead of the game until the agreement has been accepted.
   */
  final void startGameOrAgreement() {
    if (!NutzungsvereinbarungActivity.isAccepted(this))
      startActivity(new Intent(this, NutzungsvereinbarungActivity.class));
    else
      startActivity(new Intent(this, GameActivity.class));
  }

  public void buttonSettingsClicked( View v ) {

    // Settings are gated by the same agreement check as the game.
    if (!NutzungsvereinbarungActivity.isAccepted(this))
      startActivity(new Intent(this, NutzungsvereinbarungActivity.class));
    else
      startActivity(new Intent(this, PrefActivity.class));
  }

  public void buttonOnlineClicked( View v ) {

    // Online play is gated by the same agreement check.
    if (!NutzungsvereinbarungActivity.isAccepted(this))
      startActivity(new Intent(this, NutzungsvereinbarungActivity.class));
    else
      startActivity(new Intent(this, OnlineActivity.class));
  }

  public void buttonInfoClicked( View v ) {

    startActivity(new Intent(this, InfoActivity.class));
  }

}
