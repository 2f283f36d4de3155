/*
 * Settings screen that always loads the GUI preference set. When the launching intent carries the
 * SHOW_REGLEMENT_SETTINGS extra, it first loads a rules preference set as well. Summaries,
 * coloured titles and card-set-specific entries are rebuilt by updateSummaries on every resume and
 * on every shared-preference change while the screen is in front, because the listener is
 * registered in onResume and removed in onPause. The username is checked in onPreferenceChange,
 * which rejects empty input or characters outside code points 33–127 and 161–255 and shows an
 * error dialog instead of storing the value.
 */
package ch.garsator.jass;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;

public class JassPrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	/**
	 * Stored values for the multiplier lists; the empty string at index 0 is the value
	 * updateListPreference counts as not selected.
	 */
	private static final String[] multiplikatorValues = new String[] {"", "1", "2", "3", "4", "5"};
	
	private boolean reglementMode;  // Reglement und Tisch-Einstellungen anzeigen
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only whether the extra exists matters, not its value. The flag decides which XML sets
		// are loaded and which preferences updateSummaries touches, so it must be set before
		// either runs.
		reglementMode = getIntent().hasExtra("SHOW_REGLEMENT_SETTINGS");
		
		if(reglementMode) {
			addPreferencesFromResource(R.xml.jasspref);
			// The three trump types get different ranges: obenabe offers values up to 3, undeufe
			// up to 4 and slalom up to 5. These calls must follow loading R.xml.jasspref, because
			// the lists are looked up on the screen it builds.
			setMultiplikatorEntries("obenabe", 3);
			setMultiplikatorEntries("undeufe", 4);
			setMultiplikatorEntries("slalom", 5);
		}
		addPreferencesFromResource(R.xml.jasspref_gui);

		PreferenceScreen prefscreen = getPreferenceScreen();
		// Outside develop builds, the card-rating list is taken off the screen, and in rules mode
		// so is the KI-strength list, each with a fixed value. updateSummaries therefore
		// null-checks both lookups.
		if (!VersionChecker.isDevelop) {
			// ListPreference für Kartenbewertung löschen
			ListPreference cardRatingLP = (ListPreference) prefscreen.findPreference("showCardRating");
			((PreferenceCategory)(findPreference("jassLernen")))
				.removePreference(cardRatingLP);
			// The removed card-rating list is set to its first entry, so its value stays defined
			// although the user can no longer change it.
			cardRatingLP.setValueIndex(0);
			
			// ListPreference für KI-Spielstärke löschen
			if(reglementMode) {
				ListPreference kiStaerkeLP = (ListPreference) prefscreen.findPreference("kiSpielstärke");
				((PreferenceCategory)(findPreference("reglement")))
					.removePreference(kiStaerkeLP);
				// With its list hidden, the KI strength is set to "100".
				kiStaerkeLP.setValue("100");
			}
		}
		// Only the username preference gets this listener; onPreferenceChange casts its argument
		// to EditTextPreference and relies on that.
		findPreference("username").setOnPreferenceChangeListener(this);
		
		findPreference("faecherStyleDialog").setOnPreferenceClickListener(new JassPrefClickListener(this));
	}
	
	// Konfiguriert die Auswahl der Anzahl Multiplikationen für das gegebene Trumpf-Preference
	private void setMultiplikatorEntries(String prefName, int maxValue) {
		ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(prefName);
		String[] entryValues = new String[maxValue+1];
		String[] entries = new String[maxValue+1];
		String[] humanreadable = getResources().getStringArray(R.array.multiplikatorenHumanReadable);
		for(int i=0; i<=maxValue; i++) {
			entryValues[i] = multiplikatorValues[i];
			entries[i] = humanreadable[i];
		}
		listPref.setEntryValues(entryValues);
		listPref.setEntries(entries);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Registering here and unregistering in onPause limits change callbacks to while the
	    // screen is visible; updateSummaries then runs once so every summary shows the currently
	    // stored values.
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		updateSummaries();
	}
	
	private void updateSummaries() {
		
		PreferenceScreen prefscreen = getPreferenceScreen();
				
		if(reglementMode) {
			// wenigstens ein Trumpf-ListPreference muss gesetzt sein.
			int trumpfCheckedCount = 0;
			trumpfCheckedCount += updateListPreference("trumpf");
			trumpfCheckedCount += updateListPreference("obenabe");
			trumpfCheckedCount += updateListPreference("undeufe");
			trumpfCheckedCount += updateListPreference("slalom");
			
			// If all four game-type lists are empty, trumpf is forced back to "1111". setValue
			// persists the value, and the registered listener calls updateSummaries again. That
			// second pass counts trumpf as checked, so the recursion stops after one round.
			if(trumpfCheckedCount == 0) {
				// alles Trumpf abgewählt -> enable Trumpf
				((ListPreference) prefscreen.findPreference("trumpf")).setValue("1111");
				Toast.makeText(this, R.string.toast_keine_spielart_gewaehlt, Toast.LENGTH_SHORT).show();
			}
	
			// weis einfärben
			ListPreference weisListPref = (ListPreference) prefscreen.findPreference("wys");
			weisListPref.setSummary(weisListPref.getEntry());
			// The title is read back with toString, which drops the span of an earlier colouring,
			// so repeated calls never nest font tags. The wys title turns green whenever its value
			// is not "".
			String titleString = weisListPref.getTitle().toString();
			weisListPref.setTitle(!"".equals(weisListPref.getValue())? 
					Html.fromHtml("<font color='#88FF88'>" + titleString + "</font>") : titleString);
	
			// Punktezahl die gewonnen werden muss.	
			ListPreference zielPunkteListPref = (ListPreference) prefscreen.findPreference("zielPunkte");	
			zielPunkteListPref.setSummary(zielPunkteListPref.getEntry());
	
			// KI-Spielstärke
			ListPreference kiSpielstaerkeListPref = (ListPreference) prefscreen.findPreference("kiSpielstärke");	
			if(kiSpielstaerkeListPref != null)
				kiSpielstaerkeListPref.setSummary(kiSpielstaerkeListPref.getEntry());
			
			String cardSet = PreferenceManager.getDefaultSharedPreferences(this).getString("cardset", "french");
			
			ListPreference trumpfNachSchiebenLP = (ListPreference) prefscreen.findPreference("trumpfNachSchieben");
			if(trumpfNachSchiebenLP != null) {
				CharSequence[] entries = trumpfNachSchiebenLP.getEntries();
				// Entry index 2 of this list is replaced with the wording for the stored card set;
				// any card set other than "french" gets the German-set text.
				int id = cardSet.equals("french") ? R.string.ausspielenTrumpfFrenchSet : R.string.ausspielenTrumpfGermanSet;
				entries[2] = getResources().getString(id);
				trumpfNachSchiebenLP.setEntries(entries);
				// A value of "0" is shown in red and every other value in green; trumpfVorhand and
				// showCardRating below use the same rule.
				String color = "0".equals(trumpfNachSchiebenLP.getValue()) ? "#FF8888" : "#88FF88";
				trumpfNachSchiebenLP.setSummary(Html.fromHtml("<font color='" + color + "'>" + trumpfNachSchiebenLP.getEntry() + "</font>"));
			}
	
			ListPreference trumpfVorhandLP = (ListPreference) prefscreen.findPreference("trumpfVorhand");
			if(trumpfVorhandLP != null) {
				String color = "0".equals(trumpfVorhandLP.getValue()) ? "#FF8888" : "#88FF88";
				trumpfVorhandLP.setSummary(Html.fromHtml("<font color='" + color + "'>" + trumpfVorhandLP.getEntry() + "</font>"));
			}
		}

		String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
		EditTextPreference userNamePref = (EditTextPreference) prefscreen.findPreference("username");
		// An empty stored username shows the pref_ui_username_default text as summary instead of a
		// blank line.
		userNamePref.setSummary("".equals(username)? 
				getResources().getString(R.string.pref_ui_username_default) : username);
		
		ListPreference guiSleepListPref = (ListPreference) prefscreen.findPreference("guiSleep");
		guiSleepListPref.setSummary(guiSleepListPref.getEntry());
		
		ListPreference guiSleepNachStichListPref = (ListPreference) prefscreen.findPreference("guiSleepNachStich");
		guiSleepNachStichListPref.setSummary(guiSleepNachStichListPref.getEntry());
		
		ListPreference cardRatingListPref = (ListPreference) prefscreen.findPreference("showCardRating");
		if(cardRatingListPref != null) {
			String color = "0".equals(cardRatingListPref.getValue()) ? "#FF8888" : "#88FF88";
			cardRatingListPref.setSummary(Html.fromHtml("<font color='" + color + "'>" + cardRatingListPref.getEntry() + "</font>"));
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		PreferenceScreen fanDisplayStyle = (PreferenceScreen) prefscreen.findPreference("faecherStyleDialog");
		String cardSet = prefs.getString("cardset", "french");
		String facherRichtung = prefs.getString("fächerrichtung", "ltr");
		String cardSorting = prefs.getString("kartensortierung", "6toAs");
		
		String summary = "";
		// Resource names are built from stored values. With all defaults this looks up
		// fächerrichtung_ltr, kartensortierung_6toAs and cardset_french, giving direction and
		// sorting on one line and the card set on the next.
		summary += getStringByName("fächerrichtung_"+facherRichtung)+", ";
		summary += getStringByName("kartensortierung_"+cardSorting)+"\n";
		summary += getStringByName("cardset_"+cardSet);
		fanDisplayStyle.setSummary(summary);

	}

	private String getStringByName(String idName) {
		// getIdentifier returns 0 when no string of that name exists, and getString(0) then throws
		// Resources.NotFoundException, so every stored value needs a matching string resource.
		int resourceId = getResources().getIdentifier(idName, "string", getPackageName());
		return getResources().getString(resourceId);
	}

	/**
	 * Returns 1 when the list has a non-empty value and 0 otherwise; updateSummaries adds these up
	 * to detect that all game types are off. For trumpf it first swaps entries 2 and 3 for the
	 * card-set-specific schwarzDoppelt and rotDoppelt texts, so that list needs at least four
	 * entries.
	 */
	private int updateListPreference(String prefName) {
		
		ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(prefName);
		
		if(prefName.equals("trumpf")) {  // localize ListPref Entries
			String cardSet = PreferenceManager.getDefaultSharedPreferences(this).getString("cardset", "french");
			CharSequence[] entries = listPref.getEntries();
			int idSchwarz;
			int idRot;
			if(cardSet.equals("french")) {
				idSchwarz = R.string.schwarzDoppeltFrenchSet;
				idRot = R.string.rotDoppeltFrenchSet;
			}
			else {
				idSchwarz = R.string.schwarzDoppeltGermanSet;
				idRot = R.string.rotDoppeltGermanSet;
			}
			entries[2] = getResources().getString(idSchwarz);
			entries[3] = getResources().getString(idRot);
			listPref.setEntries(entries);
		}
		String titleString = listPref.getTitle().toString();
		boolean isChecked = !"".equals(listPref.getValue());
		listPref.setTitle(isChecked? 
				Html.fromHtml("<font color='#88FF88'>" + titleString + "</font>") : titleString);
		listPref.setSummary(listPref.getEntry());
		return isChecked? 1 : 0;
	}

	
	/**
	 * Reads the text straight from the dialog's EditText. Returning false keeps the old value
	 * unstored, while returning true lets the preference persist newValue.
	 */
	public boolean onPreferenceChange(Preference pref, Object newValue) {

		EditTextPreference eTPref = (EditTextPreference) pref;
		String eingabetext = eTPref.getEditText().getText().toString();
		
		if(eingabetext == null || eingabetext.length() == 0) {
			showErrorDialog(getResources().getString(R.string.dialog_benutzername_leer_msg));
			return false;
		}
				
        int charPosition = pos_of_illegal_character(eingabetext);
        if (charPosition >= 0) { // found illegal char
        	// The message receives the input, the rejected character and its 1-based position; for
        	// "Hans Muster" the space at index 4 is reported as position 5.
        	String msg = getResources().getString(R.string.dialog_benutzername_fehler_msg, eingabetext, eingabetext.charAt(charPosition), charPosition+1);
        	showErrorDialog(msg);
            return false;
        }
        
        eTPref.setSummary(eingabetext);
        return true;

	}
	
	// 
	// gibt -1 zurück, wenn kein illegales Zeichen im Eingabestring enthalten ist, sonst
	// wird die Charposition (0..n-1) des ersten illegalen Zeichens zurückgegeben.
	// 
	private int pos_of_illegal_character(String eingabe) {
		// Code points 33 to 127 and 161 to 255 pass; space, control characters, 128–160 and
		// anything above 255 stop the scan at that index. An empty string returns -1, but
		// onPreferenceChange rejects it before calling this.
		for(int i=0; i<eingabe.length(); i++) {
			char c = eingabe.charAt(i);
            if (c < 33 // space oder Steuerzeichen
                || (c > 127 && c < 161) // gap
                || c > 255) { // Kanji etc.
            	return i;
            }
		}
        return -1;
	}
	
	private void showErrorDialog(String errormsg){
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.dialog_benutzername_fehler_title);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setMessage(errormsg);
		alertDialog.setPositiveButton("Ok", new JassPrefDialogListener(this));
		alertDialog.show();
		
	}
	
}
