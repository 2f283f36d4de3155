/*
 * Shows each posted status string in the activity's status text; returning true marks the message
 * as handled.
 */
package ch.garsator.jass.online;

import android.os.Handler;
import android.os.Message;

final class StatusHandler implements Handler.Callback {
	final OnlineActivity activity;

	StatusHandler(OnlineActivity activity) {
		this.activity = activity;
	}

	@Override public final boolean handleMessage(Message msg) {
		activity.statusView.setText((String) msg.obj);
		return true;
	}
}
