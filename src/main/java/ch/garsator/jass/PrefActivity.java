/*
 * Preference screen built only from the pref_header XML resource, with no behaviour of its own.
 */
package ch.garsator.jass;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_header);
    }

}
