/*
 * Dialog button handler that finishes the stored game activity, whichever button was pressed.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class ExitGameListener implements DialogInterface.OnClickListener {
	ExitGameListener(GameActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.finish();
	}

	final GameActivity activity;
}
