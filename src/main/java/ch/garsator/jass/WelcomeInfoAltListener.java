/*
 * Dialog button handler that opens InfoActivity from the stored welcome activity, whichever button
 * was pressed.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class WelcomeInfoAltListener implements DialogInterface.OnClickListener {
	WelcomeInfoAltListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		InfoActivity.start(activity);
	}

	final WelcomeActivity activity;
}
