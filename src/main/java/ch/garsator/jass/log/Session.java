/*
 * Keeps one server-side session per connected client, registered under a random ID in a map shared
 * by all sessions. Each incoming message passes through process, which dispatches on its type:
 * most commands are passed on to the joined Match, and replies return through the SessionClient. A
 * session can be saved to a Properties file named after its ID and later restored by sending that
 * ID. A client can also move to another session that is still in memory. Sessions idle for 30
 * minutes are closed by removeExpired.
 */
package ch.garsator.jass.log;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.ai.Contract;
import ch.garsator.jass.ai.Mode;
import ch.garsator.jass.ai.Ruleset;
import ch.garsator.jass.net.Message2;
import ch.garsator.jass.net.MessageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Session {
	/**
	 * Refreshed on every processed message, including messages refused while the match is busy;
	 * removeExpired compares against it.
	 */
	private long lastActivity;
	private String sessionId;
	String humanName = "anonym";
	/** auf welcher Position ist der menschliche Spieler */
	int humanPos = -1;
	/**
	 * Null after close or after the client was handed to another session, so deliver then drops
	 * messages.
	 */
	private SessionClient client;

	/**
	 * Keyed by session ID; a restored session is re-keyed to its old ID.
	 */
	private static final ConcurrentHashMap<String, Session> sessions =
		new ConcurrentHashMap<>();
	
	public static Session create(SessionClient client) {
		final Session s = new Session();
		// The session is registered before the welcome and ID messages go out, so the client can
		// use the ID at once.
		s.sessionId = IdGenerator.generate(); 
		s.client = client;
		s.lastActivity = System.currentTimeMillis() ;
		sessions.put(s.sessionId, s);
		s.send(MessageType.INFO, "Welcome to JassServer (c) by Example Software");
		s.send(MessageType.SESSION, s.sessionId);
		return s;
	}
	
	/**
	 * Null while the session has not joined a match; requireJoined and requireNotJoined guard on
	 * this.
	 */
	private Match match;
	int kiDisplayMode = 0;

	/**
	 * schliesst alle Sessions, die seit 30 Minuten inaktiv sind.
	 */
	public static void removeExpired() {
		// 30 * 60 * 1000 = 1,800,000 ms, so a session last active more than 30 minutes ago is
		// closed.
		final long expiredTime = System.currentTimeMillis() - 30 * 60 * 1000l;
		for (Session session : sessions.values()) {
			if (session.lastActivity < expiredTime) {
				session.close();
				sessions.remove(session.sessionId);
			}
		}
	}

	public final void process(final Message2 message) {
		this.lastActivity = System.currentTimeMillis() ;
		// A busy match makes the message be dropped, not queued; the client has to send it again
		// later.
		if (match != null && match.isBusy()) {
			// solange der Match beschäftigt ist, wird nur THINKING gemeldet
			send(MessageType.THINKING);
			return;
		}
		try {
			switch (message.type) {
			case PING:
				// der Client fragt den Server, ob man noch
				// da ist -> dann muss man eine PONG-Nachricht senden
				send(MessageType.PONG);
				break;
			case SESSION:
				// Without an argument the current ID is simply reported; with one, the client
				// switches to or restores that session.
				if (message.args.length == 0) {
					send(MessageType.SESSION, sessionId);
				} else {
					requireNotJoined();
					// mit einer alten Session-ID verbinden
					String oldSessionID = message.getString(0);
					// zuerst schauen, ob sie noch im Speicher ist.
					Session s = sessions.get(oldSessionID);
					if (s == null) {
						// nicht gefunden, dann müssen wir sie also aus dem 
						// Hintergrundspeicher lesen.
						final File f = new File(dataDirectory, oldSessionID);
						// nur einfache Dateinamen im Datenverzeichnis zulassen
						final boolean plainName = f.getName().equals(oldSessionID) && !oldSessionID.startsWith(".");
						// If the file is missing, s is still null, so execution reaches the
						// SessionException below.
						if (plainName && f.exists()) {
							final Properties props = new Properties();
							try {
								try (final FileInputStream fin = new FileInputStream(f)) {
									props.load(fin);
								} catch (Exception e) {
									throw new RuntimeException(e);
								} finally {
									// The file is deleted whether or not loading succeeds, so a
									// saved session can be restored only once.
									f.delete();
								}
								// Properties sind gelesen... jetzt Match rekonstruieren
								humanName = props.getProperty("HUMAN_NAME");
								final Match match = Match.restore(props);
								match.join(this);
								match.moveTo(this, Integer.parseInt(props.getProperty("HUMAN_POS")));
								this.match = match;
								// The freshly created ID is unregistered before re-keying, so that
								// only the old ID maps to this session.
								sessions.remove(sessionId);
								sessionId = oldSessionID;
								sessions.put(sessionId, this);
								// For example, START_SPIELER 2 starts the game with dealer 3.
								final int dealer = Integer.parseInt(props.getProperty("START_SPIELER")) + 1;
								match.startGame(dealer);
								send(MessageType.INFO, "Session " + oldSessionID + " geladen");
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
							// The break skips the in-memory handover below, because this session
							// now owns the restored match.
							break;
						}
					}
					if (s != null) {
						// prüfen, ob die Session noch frei ist:
						if (s.client != null) throw new SessionException("This session is already connected with someone.");
						// den Client an die alte Session übergeben
						client.releaseSession(s);
						s.client = client;
						// These messages go through this.client before it is nulled, so they still
						// reach the client that now belongs to s.
						send(MessageType.INFO, "old sesssion removed");
						send(MessageType.SESSION, s.sessionId);
						sessions.remove(this.sessionId);
						this.client = null; // Client gehört nun der alten Session
					} else {
						throw new SessionException("unknwon Session-ID");
					}
				}
				break;
			case BYE:
				close();
				break;
			case STATUS:
				if (this.match == null) {
					send(MessageType.MATCH);
					send(MessageType.INFO, "Create Match with 'CM' (or 'LIST' matches and 'JOIN')");
				} else {
					send(MessageType.MATCH, match.matchState());
					// Game details are sent only once the match has started; before that, only the
					// match state is sent.
					if (match.isStarted()) {
						match.sendState(this);
						match.sendHand(this);
						match.sendRound(this);
						match.sendTurn(this);
						match.sendPoints(this);
					}
				}
				break;
			case PLAYER_NAME:
				setName(message);
				break;
			case CREATE_MATCH:
				createMatch(message);
				break;
			case START_MATCH:
				requireJoined();
				match.start();
				break;
			case NEXT_GAME:
				requireJoined();
				match.nextGame();
				break;
			case NEXT_MATCH:
				requireJoined();
				match.nextMatch();
				break;
			case LEAVE_MATCH:
				leaveMatch();
				break;
			case SAVE:
				requireJoined();
				final Properties props = match.save();
				props.put("HUMAN_POS", Integer.toString(humanPos));
				props.put("HUMAN_NAME", humanName);
				final File f = new File(Session.dataDirectory, sessionId);
				try (final FileOutputStream fout = new FileOutputStream(f)) {
					props.store(fout, "");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				send(MessageType.INFO, "Session " + sessionId + " gespeichert");
				break;
			case SHOW_KI_VALUES:
				kiDisplayMode = 0;
				// The mode falls back to 0 unless exactly one argument is given.
				if (message.args.length == 1) kiDisplayMode = message.getInt(0);
				if (match != null && match.isStarted()) {
					match.sendTurn(this);
				}
				break;
			case GESCHOBEN:
				requireJoined();
				match.pass(this);
				break;
			case SPIELART:
				chooseGameType(message);
				break;
			case KARTE:
				requireJoined();
				if (message.args.length != 1) throw new SessionException("usage: 'PLAY_CARD id' mit id=[EHSK][6789ZBDKA]");
				final Card card = (Card)message.args[0];
				match.playCard(this, card);
				break;
			case RESTART_GAME:
				requireJoined();
				match.replayRound();
				break;
			case MARK:
				requireJoined();
				if (message.args.length != 1) throw new SessionException("usage: 'MARK <userComment>'");
				final String comment = message.getString(0);
				match.announce(comment);
				break;
			default:
				send(MessageType.ERROR, "unknown command. Try 'help'");
			}
		} catch (Exception e) {
			// The client sees the text of a SessionException as is; any other exception is printed
			// on the server, and the client gets a generic message with the GMT time.
			String error = null;
			if (e instanceof SessionException) {
				error = e.getMessage();
			} else {
				e.printStackTrace();
				error = "internal technical Error occured. Time:" + new Date().toGMTString();
			}
			send(MessageType.ERROR,  error);
		}
	}

	private void close() {
		// Leaving first lets the empty MATCH reply reach the client before it is disconnected.
		if (match != null) leaveMatch();
		if (this.client != null) this.client.disconnect();
		this.client = null;
		sessions.remove(this.sessionId);
	}

	private void setName(Message2 message) {
		if (message.args.length != 1) {
			throw new SessionException("usage 'MYNAME <name>'. Keine Leerzeichen im Namen erlaubt.");
		}
		final String name = message.getString(0);
		// nur druckbare Latin-1 Zeichen
		for (int i=0; i < name.length(); i++) {
			final char c = name.charAt(i);
			// Accepted are ' ' through 127 and 0xA1 through 0xFF: 'é' (0xE9) passes, while a tab
			// or 0x80 is rejected.
			if (c < ' ' || (c > 127   &&   c < 0xa1) || c > 0xff) {
				throw new SessionException("ungültiges Zeichen im Namen");
			}
		}
		this.humanName = name;
		if (this.match != null) match.sendPlayerName(this);
	}

	private  void createMatch(final Message2 message) {
		requireNotJoined();
		
		int aiLevel = 100;
		String saveName = "";
		Ruleset variant = Ruleset.OHNE;
		int targetScore = 1000;
		int trumpfNachSchieben = 0;
		int trumpfVorhand = 0;
		for (int i=0; i < message.args.length; i++) {
			// Options are uppercased and trimmed, so "ziel=2500" sets targetScore to 2500 and
			// "sa=x" gives saveName "X".
			String arg = message.getString(i).toUpperCase().trim();
			if (arg.startsWith("KI=")) {
				aiLevel = Integer.parseInt(arg.substring(3));
			} else if (arg.startsWith("SA=")) {
				saveName = arg.substring(3);
			} else if (arg.startsWith("WYS=")) {
				variant = Ruleset.valueOf(arg.substring(4));
			}
			else if (arg.startsWith("ZIEL=")) {
				targetScore = Integer.parseInt(arg.substring(5));
			}
			else if (arg.startsWith("TNS=")) {
				trumpfNachSchieben = Integer.parseInt(arg.substring(4));
			}
			else if (arg.startsWith("TVH=")) {
				trumpfVorhand = Integer.parseInt(arg.substring(4));
			}
			else if (arg.length() == 0) {
				// leere Option ignorieren
			}
			else {
				// Every option is parsed before Match.create, so one bad option leaves no
				// half-configured match behind.
				throw new SessionException("unknown Option '" + arg + "'");
			}
		}
		final Match match = Match.create(saveName);
		match.aiLevel = aiLevel;
		match.variant = variant;
		match.targetScore = targetScore;
		match.trumpfNachSchieben = trumpfNachSchieben;
		match.trumpfVorhand = trumpfVorhand;
		match.join(this);
		this.match = match;
	}

	private void leaveMatch() {
		requireJoined();
		// The match is told before the reference is cleared, and the empty MATCH message tells the
		// client it is no longer in one.
		match.removeSeat(this);
		match = null;
		send(MessageType.MATCH);
	}

	private void chooseGameType(final Message2 message) {
		requireJoined();
		int factor = 0;
		Mode m = null; 
		if (message.args.length > 0) {
			final String arg = message.getString(0);
			// Expected form is "<mode>*<factor>", e.g. "abc*3" gives factor 3 and Mode.fromName("abc").
			int idx = arg.indexOf("*");
			factor = Integer.parseInt(arg.substring(idx + 1));
			m = Mode.fromName(arg.substring(0, idx));
		}
		// Reached when no argument was given or fromName found no mode; the error lists every
		// valid mode name.
		if (m == null) {
			String names = "";
			for (Mode mode: Mode.values()) {
				names += mode.toString() + " ";
			}
			throw new SessionException("Unbekannte Spielart (" + names + ")");
		}
		final Contract contract = new Contract(m, factor);
		match.chooseGameType(this, contract);
	}

	private void requireNotJoined() {
		if (this.match != null) throw new SessionException("already joined a match");
	}

	private void requireJoined() {
		if (match == null) throw new SessionException("not joined (CG oder LIST/JOIN)");
	}

	public final void send(final MessageType type, final Object...args) {
		deliver(new Message2(type, args));
	}

	public final void deliver(final Message2 message) {
		// Without a client the message is silently discarded.
		if (client != null) client.sendMessage(message);
	}
	
	/** Verzeichnis für gespeicherte Sessions */
	public static File dataDirectory;
}
