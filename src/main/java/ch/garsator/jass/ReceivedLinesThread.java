/*
 * Background thread that drains the activity's message queue and forwards messages to its handler,
 * pausing on FREEZE and sleeping on SLEEP. It keeps running only while it is the activity's
 * serverThread and stops when interrupted.
 */
package ch.garsator.jass;

import android.os.Message;

import ch.garsator.jass.net.Message2;
import ch.garsator.jass.net.MessageType;

final class ReceivedLinesThread extends Thread {

	public ReceivedLinesThread(GameActivity activity) {
		super("receivedLinesThread");
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			receive: while (currentThread() == activity.serverThread) {
				Message2 message = activity.messageQueue.take();
				MessageType t = message.type;
				if (t == MessageType.FREEZE) {
					synchronized (activity.serverLock) {
						// until thawed, the message is handed on after each timeout
						while (true) {
							try {
								activity.paused = true;
								activity.serverLock.set(false);
								activity.serverLock.wait(8000L);
								// A true flag set by another thread during the wait moves on to
								// the next message, and the finally block still clears paused
								// first. A wakeup without the flag is handled like a timeout.
								if (activity.serverLock.get()) continue receive;
								Message msg = Message.obtain();
								msg.obj = message;
								activity.handler.sendMessage(msg);
							} finally {
								activity.paused = false;
							}
						}
					}
				} else if (t == MessageType.SLEEP) {
					int sleep = message.getInt(0);
					sleep(sleep);
				} else {
					Message msg = Message.obtain();
					msg.obj = message;
					activity.handler.sendMessage(msg);
				}
			}
		} catch (InterruptedException i) {
		}
	}

	final GameActivity activity;
}
