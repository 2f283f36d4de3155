/*
 * Dialog button handler that sends a SESSION message through the static GameActivity.sendToServer,
 * carrying only the file's name without its directory.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

import java.io.File;

import ch.garsator.jass.net.MessageType;

final class SessionFileListener implements DialogInterface.OnClickListener {

	SessionFileListener(GameActivity activity, File sessionFile) {
		this.activity = activity;
		this.sessionFile = sessionFile;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		String name = sessionFile.getName();
		GameActivity.sendToServer(MessageType.SESSION, name);
	}

	final GameActivity activity;
	private final File sessionFile;
}
