/*
 * Dialog click listener holding a GuiPrefActivity; a click on any button leaves the activity
 * untouched.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class GuiPrefDialogListener implements DialogInterface.OnClickListener{
	final GuiPrefActivity activity;

	GuiPrefDialogListener(GuiPrefActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
