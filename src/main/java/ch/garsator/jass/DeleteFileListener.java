/*
 * Dialog button handler that deletes the file and then calls startMatch; the delete result is not
 * checked, so startMatch runs either way.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

import java.io.File;

final class DeleteFileListener implements DialogInterface.OnClickListener {

	DeleteFileListener(GameActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		file.delete();
		activity.startMatch();
	}

	final GameActivity activity;
	private final File file;
}
