/*
 * Dialog button handler that calls signalServer on the stored game activity, whichever button was
 * pressed.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class ContinueGameListener implements DialogInterface.OnClickListener {
	ContinueGameListener(GameActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog1, int whichButton) {
		activity.signalServer();
	}

	final GameActivity activity;
}
