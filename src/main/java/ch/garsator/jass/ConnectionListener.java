/*
 * Forwards session callbacks to ServerConnection's static state: messages go to the current
 * activity if one is set, releaseSession stores the session, and disconnect clears it.
 */
package ch.garsator.jass;

import ch.garsator.jass.log.Session;
import ch.garsator.jass.log.SessionClient;
import ch.garsator.jass.net.Message2;

final class ConnectionListener implements SessionClient {
    @Override
    public final void sendMessage (Message2 msg) {
      if (ServerConnection.activity != null)
        ServerConnection.activity.handleServerMessage(msg);
    }

    @Override
    public final void disconnect () {
      ServerConnection.connection = null;
    }

    @Override
    public final void releaseSession (Session s) {
      ServerConnection.connection = s;
    }
}
