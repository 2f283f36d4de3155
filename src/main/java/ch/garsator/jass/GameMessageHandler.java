/*
 * Handler callback that passes each message's obj, cast to Message2, to
 * GameActivity.processMessage; returning true marks the message handled.
 */
package ch.garsator.jass;

import android.os.Handler;
import android.os.Message;

import ch.garsator.jass.net.Message2;

final class GameMessageHandler implements Handler.Callback {

	GameMessageHandler(GameActivity activity) {
		this.activity = activity;
	}

	public final boolean handleMessage(Message msg) {
		GameActivity.processMessage(activity, (Message2) msg.obj);
		return true;
	}

	final GameActivity activity;
}
