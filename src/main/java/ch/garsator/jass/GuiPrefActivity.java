/*
 * Shows the GUI preference screen loaded from an XML resource, keeps entry summaries in step with
 * the stored values, and checks username edits. onCreate wires the listeners and fills the first
 * summaries through applyPreferenceSummary. The shared-preferences listener then refreshes a
 * summary on each change, and onDestroy removes that listener again. onPreferenceChange rejects
 * bad usernames and reports them through showErrorDialog. The three card-fan settings share one
 * combined summary on the faecherStyleDialog entry.
 */
package ch.garsator.jass;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;

/**
 * Generiert für die Benutzer angezeigte Dialog-Fenster, um verschiedene Einstellungen
 * zu verändern. Bei gewissen Einstellungen wird dabei überprüft, ob die Eingaben
 * len gültigkeitskriterien entsprechen. Es verwendet dafür die Klassen
 * GuiPrefClickListener und GuiPrefDialogListener.
 */
public class GuiPrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.jasspref_gui);

        PreferenceScreen ps = getPreferenceScreen();
        // Outside develop builds the showCardRating list is taken out of the jassLernen category
        // and set to its first value, which is why applyPreferenceSummary checks for a missing
        // showCardRating entry.
        if (!VersionChecker.isDevelop) {
            // Enfernt showcardrating Schalter in normalen Versionen
            ListPreference listPref = (ListPreference) ps.findPreference("showCardRating");
            PreferenceCategory setCat = (PreferenceCategory) findPreference("jassLernen");
            setCat.removePreference(listPref);
            listPref.setValueIndex(0);
        }

        findPreference("username").setOnPreferenceChangeListener(this);
        findPreference("faecherStyleDialog").setOnPreferenceClickListener(new GuiPrefClickListener(this));

        // Registered here so summaries follow later changes; onDestroy unregisters the same
        // listener, so the two calls must stay paired.
        ps.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("username", "");
        // An empty stored username shows the default text resource instead of a blank summary.
        ps.findPreference("username").setSummary(
                "".equals(username) ? getResources().getString(R.string.pref_ui_username_default) : username);

        // Aktualisiere Anzeige, setze eingetragene Optionen
        String[] keysToUpdate = { "cardset", "guiSleep", "guiSleepNachStich", "showCardRating" };
        // The change listener fires only on changes, so the summaries of these keys are filled
        // once at start.
        for (String key : keysToUpdate)
            applyPreferenceSummary(key);
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Aktualisiert die angezeigte Zusammenfassung, wenn sich eine Einstellung ändert
     * (z. B. neues Kartenset).
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        applyPreferenceSummary(key);
    }

    /**
     * siehe onSharedPrefernceChanged. Setzt den neu geänderten Wert der Einstellung
     * an der richtigen Stelle ein.
     */
    private void applyPreferenceSummary(String key) {
        // Any of the three fan keys rebuilds the whole combined summary from all three values,
        // with french, ltr and 6toAs used when a key is unset. Keys matching no branch leave every
        // summary unchanged.
        if (key.equals("cardset") || key.equals("f\u00e4cherrichtung") || key.equals("kartensortierung")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            PreferenceScreen pref = (PreferenceScreen) getPreferenceScreen().findPreference("faecherStyleDialog");
            String setname = prefs.getString("cardset", "french");
            String direction = prefs.getString("f\u00e4cherrichtung", "ltr");
            String order = prefs.getString("kartensortierung", "6toAs");

            String infotext = "";
            // Resource names join a prefix with the stored value, e.g. direction ltr looks up the
            // string named fächerrichtung_ltr. A value without such a string gives id 0, and
            // getString then throws Resources.NotFoundException.
            infotext += getLocalizedString("f\u00e4cherrichtung_" + direction) + ", ";
            infotext += getLocalizedString("kartensortierung_" + order) + "\n";
            infotext += getLocalizedString("cardset_" + setname);
            pref.setSummary(infotext);

        } else if (key.equals("guiSleep") || key.equals("guiSleepNachStich")) {
            ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
            // getEntry returns the label shown for the selected value, not the raw stored value.
            pref.setSummary(pref.getEntry());

        } else if (key.equals("showCardRating")) {
            ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
            if (pref != null) {
                // A stored value of "0" shows the label in red, and any other value shows it in
                // green.
                String color = "0".equals(pref.getValue()) ? "#FF8888" : "#88FF88";
                pref.setSummary(Html.fromHtml("<font color='" + color + "'>" + pref.getEntry() + "</font>"));
            }
        }
    }

    /**
     * siehe onSharedPreferenceChanged. Gibt den Text der String-Ressource mit dem
     * gegebenen Namen zurück.
     */
    private String getLocalizedString(String string) {
        int stringId = getResources().getIdentifier(string, "string", getPackageName());
        return getResources().getString(stringId);
    }

    /**
     * Überprüft den geänderten Benutzernamen: er darf nicht leer sein und nur sichtbare
     * Zeichen ohne Leerzeichen aus dem Bereich bis 0xff enthalten.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        EditTextPreference editTextPreference = (EditTextPreference) preference;
        // The check reads the dialog's edit field rather than newValue.
        String str = editTextPreference.getEditText().getText().toString();

        if ((str == null) || (str.length() == 0)) {
            showErrorDialog(getResources().getString(R.string.dialog_benutzername_leer_msg));
            return false;
        }

        int zeichenErr = -1;
        char c = '\0';
        // Characters from 33 to 0x7f and from 0xa1 to 0xff pass. The first other character (a
        // space, a control character, 0x80 to 0xa0, or anything above 0xff) ends the loop. For
        // example, "ab c" stops at index 2 with c as the space character.
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (((c >= 33) && (c <= 0x7f)) || ((c >= 0xa1) && (c <= 0xff)))
                continue;
            zeichenErr = i;
            break;
        }

        if (zeichenErr >= 0) {
            Resources res = getResources();
            // The message gets the full text, the offending character and its 1-based position, so
            // "ab c" reports position 3.
            showErrorDialog(res.getString(R.string.dialog_benutzername_fehler_msg, str, c,
                    zeichenErr + 1));
            // Returning false rejects the change, so the previous stored username stays.
            return false;
        }

        // The summary is set only after both checks pass.
        editTextPreference.setSummary(str);
        return true;
    }

    /**
     * siehe onPreferenceChange. Erstellt eine Anzeige, um über Probleme zu informieren
     */
    private void showErrorDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_benutzername_fehler_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(text);
        // The single OK button is handled by GuiPrefDialogListener.
        builder.setPositiveButton("Ok", new GuiPrefDialogListener(this));
        builder.show();
    }
   
}
