/*
 * Opens a new CardStyleDialog on each click of the preference it is attached to, and reports the
 * click as handled.
 */
package ch.garsator.jass;

import android.preference.Preference;

final class GuiPrefClickListener implements Preference.OnPreferenceClickListener{
	final GuiPrefActivity activity;

	GuiPrefClickListener(GuiPrefActivity activity){
		this.activity = activity;
	}
	
    @Override
    public final boolean onPreferenceClick(Preference preference) {
      new CardStyleDialog(activity).show();
      return true;
    }
}
