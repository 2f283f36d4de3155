/*
 * Dialog button handler that calls startGameOrAgreement on the stored welcome activity, whichever
 * button was pressed.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class WelcomeClickListener implements DialogInterface.OnClickListener {
	WelcomeClickListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.startGameOrAgreement();
	}

	final WelcomeActivity activity;
}
