/*
 * Dialog click listener holding a JassPrefActivity; a click on any button leaves the activity
 * untouched.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class JassPrefDialogListener implements DialogInterface.OnClickListener{
	final JassPrefActivity activity;

	JassPrefDialogListener(JassPrefActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
