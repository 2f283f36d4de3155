/*
 * Game-rules preference screen. onCreate loads the rules XML, trims the multiplier lists per game
 * type, hides the AI strength setting outside develop builds, relabels trump entries for the
 * chosen card set, and colours titles and summaries. It then listens to preference changes, so the
 * same colouring and summaries follow each edit. An empty value marks a game type as switched off,
 * and the listener forces trumpf back on when every game type is off. The listener is registered
 * in onCreate and removed in onDestroy.
 */
package ch.garsator.jass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;

public class SchieberPrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String[] spielartKeys = new String[] {"trumpf", "obenabe", "undeufe", "slalom"};
	private static final String[] multiplikatoren = new String[] {"", "1", "2", "3", "4", "5"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.jasspref);
		// Obenabe gets choices up to 3, undeufe up to 4 and slalom up to 5, while trumpf keeps the
		// list defined in the XML.
		setMultiplikatorenRange("obenabe", 3);
		setMultiplikatorenRange("undeufe", 4);
		setMultiplikatorenRange("slalom", 5);
		PreferenceScreen root = getPreferenceScreen();
		if(!VersionChecker.isDevelop) {
			ListPreference p = (ListPreference) root.findPreference("kiSpielstärke");
			PreferenceCategory cat = (PreferenceCategory) findPreference("reglement");
			cat.removePreference(p);
			p.setValue("100");
		}
		root.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		String cardset = PreferenceManager.getDefaultSharedPreferences(this).getString("cardset", "french");
        int ausspielenTrumpf = R.string.ausspielenTrumpfGermanSet;
        int schwarzDoppelt = R.string.schwarzDoppeltGermanSet;
        int rotDoppelt = R.string.rotDoppeltGermanSet;
        if(cardset.equals("french")) {
        	ausspielenTrumpf = R.string.ausspielenTrumpfFrenchSet;
        	schwarzDoppelt = R.string.schwarzDoppeltFrenchSet;
        	rotDoppelt = R.string.rotDoppeltFrenchSet;
        }
		ListPreference trumpfPref = (ListPreference) root.findPreference("trumpf");
        CharSequence[] trumpfEntries = trumpfPref.getEntries();
        // Indexes 2 and 3 of the trumpf entries and index 2 of trumpfNachSchieben get
        // card-set-specific text, so the XML arrays must be at least that long. Any cardset other
        // than "french" gets the German texts.
        trumpfEntries[2] = getResources().getString(schwarzDoppelt);
        trumpfEntries[3] = getResources().getString(rotDoppelt);
        trumpfPref.setEntries(trumpfEntries);
        ListPreference trumpfNachSchieben = (ListPreference) root.findPreference("trumpfNachSchieben");
        if(trumpfNachSchieben!=null) {
	        CharSequence[] nachSchiebenEntries = trumpfNachSchieben.getEntries();
	        nachSchiebenEntries[2] = getResources().getString(ausspielenTrumpf);
	        trumpfNachSchieben.setEntries(nachSchiebenEntries);
        }
		
		String[] trumpfVarianten = new String[] {"trumpf", "obenabe", "undeufe", "slalom", "wys"};
		for(String key : trumpfVarianten) {
			ListPreference lp = ((ListPreference)root.findPreference(key));
			// toString drops any earlier span, so an empty value leaves a plain title and a set
			// value wraps it in green only once.
			CharSequence title = lp.getTitle().toString();
			if(!"".equals(lp.getValue())) {
				title = Html.fromHtml("<font color='#88FF88'>"+title+"</font>");
			}
			lp.setTitle(title);
			lp.setSummary(lp.getEntry());
		}
		for(String key : new String[] {"zielPunkte", "kiSpielstärke"}) {
			ListPreference lp = ((ListPreference)root.findPreference(key));
			if(lp!=null) lp.setSummary(lp.getEntry());
		}
		for(String key : new String[] {"trumpfNachSchieben", "trumpfVorhand"}) {
			ListPreference lp = (ListPreference) root.findPreference(key);
			if(lp!=null) lp.setSummary(Html.fromHtml("<font color='"+("0".equals(lp.getValue()) ? "#FF8888" : "#88FF88")+"'>"+lp.getEntry()+"</font>"));
		}
	}
	
	/**
	 * Copies the first max+1 codes and labels, where index 0 is the empty code that switches the
	 * game type off; for max 3 the values are "", "1", "2", "3". multiplikatoren has six entries,
	 * so max may be at most 5, and the label array needs max+1 entries as well.
	 */
	private void setMultiplikatorenRange(String key, int max) {
		ListPreference lp = ((ListPreference) getPreferenceScreen().findPreference(key));
		String[] values = new String[max+1];
		String[] humanReadable = new String[max+1];
		String[] readableValues = getResources().getStringArray(R.array.multiplikatorenHumanReadable);
		for(int i = 0 ; i <= max ; i++) {
			values[i] = multiplikatoren[i];
			humanReadable[i] = readableValues[i];
		}
		lp.setEntryValues(values);
		lp.setEntries(humanReadable);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		PreferenceScreen summaryScreen = getPreferenceScreen();
		// Only keys found on this screen are handled.
		ListPreference pref = (ListPreference)summaryScreen.findPreference(key);
		if(pref!=null) {
			pref.setSummary(pref.getEntry());
			boolean isTrumpfPref = false;
			for(String spielartKey : spielartKeys) {
				if(key.equals(spielartKey)) {
					isTrumpfPref = true;
					break;
				}
			}
			if(isTrumpfPref || key.equals("wys")) {
				CharSequence title = pref.getTitle().toString();
				if(!"".equals(pref.getValue())) {
					title = Html.fromHtml("<font color='#88FF88'>"+title+"</font>");
				}
				pref.setTitle(title);
				if(isTrumpfPref) {
					int countGewaehlterTrumpfvarianten = 0;
					for(String trumpfVariante : spielartKeys) {
						ListPreference lp = (ListPreference)summaryScreen.findPreference(trumpfVariante);
						if(!"".equals(lp.getValue())) {
							countGewaehlterTrumpfvarianten++;
						}
					}
					// at least one game type must stay selected
					if(countGewaehlterTrumpfvarianten==0) {
						ListPreference trumpf = (ListPreference)summaryScreen.findPreference("trumpf");
						trumpf.setValue("1111");
						trumpf.setSummary(trumpf.getEntry());
						Toast.makeText(this, R.string.toast_keine_spielart_gewaehlt, Toast.LENGTH_SHORT).show();
					}
				}
			} else if(key.equals("trumpfNachSchieben") || key.equals("trumpfVorhand")) {
				// "0" shows the summary in red and any other value in green, the same as in
				// onCreate.
				pref.setSummary(Html.fromHtml("<font color='"+("0".equals(pref.getValue()) ? "#FF8888" : "#88FF88")+"'>"+pref.getEntry()+"</font>" ));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the shared preferences stop calling back
		// into a destroyed screen.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

}
