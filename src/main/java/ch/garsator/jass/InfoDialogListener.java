/*
 * Closes the InfoActivity when any button of its dialog is clicked, whatever the value of which.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class InfoDialogListener implements DialogInterface.OnClickListener{
	final InfoActivity activity;

	InfoDialogListener(InfoActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
      activity.finish();
	}
}
