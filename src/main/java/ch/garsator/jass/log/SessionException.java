package ch.garsator.jass.log;

/**
 * eine Exception mit freundlicher Fehlermeldung, die dem Client
 * angezeigt wird. Sonst eine Exception mit einer Fehlermeldung,
 * die nur serverseitig relevant ist.
 *
 */
final class SessionException extends RuntimeException {

	/**
	 * The message is sent to the client verbatim as the ERROR text.
	 */
	public SessionException(String s) {
		super(s);
	}

}
