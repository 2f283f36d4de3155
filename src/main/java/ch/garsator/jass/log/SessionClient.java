package ch.garsator.jass.log;

import ch.garsator.jass.net.Message2;

/**
 * Die Kommunikation zwischen Server und Client läuft über ein Client-Objekt.
 */
public interface SessionClient {
	/**
	 * sendet eine Nachricht an den Client
	 */
	void sendMessage(Message2 messages);
	/**
	 * wird aufgerufen, wenn sich der Client (SESSION kommando) mit
	 * einer andern Session verbinden will. Dann wird die alte Session
	 * mit dem Client verbunden.
	 */
	void releaseSession(Session session);
	/**
	 * trennt die Verbindung zum Client
	 */
	void disconnect();
}
