/*
 * Runs one Jass match for up to four human sessions, with the AI playing empty seats, and sends
 * game events to every seated session. Human actions such as pass, chooseGameType and playCard are
 * checked under the object's lock and applied to the shared Game. scheduleRun then queues run() on
 * a shared pool, which plays AI turns until a human seat must act or the game is over. Each dealt
 * game gets a Round whose point updates also add to teamTotals, and finishMatch records the first
 * team to reach targetScore. save and restore carry settings and per-round points as Properties.
 */
package ch.garsator.jass.log;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.ai.Wys;
import ch.garsator.jass.ai.CardComparator;
import ch.garsator.jass.ai.Contract;
import ch.garsator.jass.ai.Game;
import ch.garsator.jass.ai.Mode;
import ch.garsator.jass.ai.Player;
import ch.garsator.jass.ai.Rank;
import ch.garsator.jass.ai.Ruleset;
import ch.garsator.jass.net.Message2;
import ch.garsator.jass.net.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Match implements Runnable {
	/**
	 * Registry of live matches by matchId; create and restore add entries, and removeSeat drops
	 * one once no human is seated.
	 */
	private static final ConcurrentHashMap<String, Match> matches = new ConcurrentHashMap<>();
	/**
	 * Three pool threads, shared by all matches, execute the queued run() calls.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	Ruleset variant;
	/**
	 * Null before startGame and again after the last human leaves; checkRunning rejects most calls
	 * while it is null.
	 */
	Game game;
	/**
	 * Copy of game taken right after each reset in startNextRound; replayRound copies it back to
	 * restart the current round from that state.
	 */
	private Game initialGame;
	/**
	 * Comma-separated entries of the form name*factor, for example Herz*1; startGame parses them
	 * and matchState splits them.
	 */
	private String gameTypes;
	/**
	 * True from scheduleRun until run() finishes, so a second run is not queued while one is
	 * pending or running.
	 */
	private boolean busy;
	/**
	 * Indexed by seat 0..3; a null entry means the AI plays that seat.
	 */
	private final Session[] seats = new Session[4];
	int aiLevel = 100;
	int targetScore = 1000;
	int trumpfNachSchieben = 0;
	int trumpfVorhand = 0;
	/**
	 * Team 0 or 1 that first reached targetScore in this match, or -1; only finishMatch sets it,
	 * and only while it is -1, and nextGame and nextMatch branch on it.
	 */
	private int targetReachedTeam = -1;
	/**
	 * Holds the seat (0..3) of the player with the best Wys in the first trick. -1 means none yet.
	 */
	private int bestWysSeat = -1;
	/**
	 * One Round per dealt game, in order; the last entry is the one being played.
	 */
	private final ArrayList<Round> rounds = new ArrayList<>();
	/**
	 * Running match points per team (team = seat & 1); Round adds to it, replayRound rebuilds it
	 * from the kept rounds and nextMatch zeroes it.
	 */
	final int teamTotals[] = new int[2];
	private GameLog log;
	private final String matchId;

	/**
	 * Returns null before any round exists; callers in applyCard and finishMatch rely on
	 * startNextRound having added one.
	 */
	private Round currentRound() {
		return rounds.size() == 0 ? null : rounds.get(rounds.size() - 1);
	}

	private Match(final String matchId) {
		this.log = new GameLog();
		this.matchId = matchId;
	}

	public static Match create(final String gameTypes) {
		final Match match = new Match(IdGenerator.generate());
		// A null or empty value falls back to the four suits, each with factor 1.
		match.gameTypes = gameTypes == null || gameTypes.length() == 0 ? "Ecke*1,Herz*1,Schaufel*1,Kreuz*1" : gameTypes;
		matches.put(match.matchId, match);
		return match;
	}

	/**
	 * Rebuilds settings and past round points from properties written by save, leaving game null
	 * so start() must deal again; every setting key must be present, since parseInt and valueOf
	 * reject missing values.
	 */
	public static Match restore(final Properties p) {
		final String matchId = p.getProperty("MATCH_ID");
		final Match match = new Match(matchId);
		final String gameTypes = p.getProperty("SPIELARTEN");
		final String ai = p.getProperty("KI");
		final String targetScore = p.getProperty("ZIEL");
		final String variant = p.getProperty("WYS");
		final String targetReached = p.getProperty("ZIEL_ERREICHT");
		final String tns = p.getProperty("TNS");
		final String tvh = p.getProperty("TVH");
		match.gameTypes = gameTypes;
		match.aiLevel = Integer.parseInt(ai);
		match.variant = Ruleset.valueOf(variant);
		match.targetScore = Integer.parseInt(targetScore);
		match.targetReachedTeam = Integer.parseInt(targetReached);
		match.trumpfNachSchieben = Integer.parseInt(tns);
		match.trumpfVorhand = Integer.parseInt(tvh);
		// Rounds are read from index 0 until the first missing PUNKTE_SPIEL key, so the indexes
		// must be contiguous.
		for (int round = 0;; round++) {
			final String basePoints = p.getProperty("PUNKTE_SPIEL_" + round);
			final String wysPoints = p.getProperty("PUNKTE_WYS_" + round);
			if (basePoints == null) {
				break;
			}
			final Round r = new Round(match);
			// An empty value leaves that round's base points at zero; otherwise "120 37" goes
			// through setBasePoints, which also adds 120 and 37 to teamTotals.
			if (basePoints.length() > 0) {
				final String teamPoints[] = basePoints.split(" ");
				r.setBasePoints(Integer.parseInt(teamPoints[0]), Integer.parseInt(teamPoints[1]));
			}
			if (wysPoints.length() > 0) {
				final String teamPoints[] = wysPoints.split(" ");
				final int team0 = Integer.parseInt(teamPoints[0]);
				final int team1 = Integer.parseInt(teamPoints[1]);
				// Set directly instead of through addWysPoints, because match.game is still null
				// here and the saved value already includes the contract factor.
				r.wysPoints[0] = team0;
				r.wysPoints[1] = team1;
				match.teamTotals[0] += team0;
				match.teamTotals[1] += team1;
			}
			match.rounds.add(r);
		}
		matches.put(match.matchId, match);
		return match;
	}

	/**
	 * Allowed only after the current game is over and with exactly one human seated; the round
	 * keys use the same 0-based indexes that restore reads back.
	 */
	public synchronized Properties save() {
		checkRunning();
		if (!game.isOver())
			throw new SessionException("Save nur nach allen 9 Stichen eines Spiels möglich");
		int humans = 0;
		for (final Session s : seats)
			if (s != null) {
				humans++;
			}
		if (humans != 1)
			throw new SessionException("Nur Partien mit EINEM menschl. Spieler können gespeichert werden");
		final Properties p = new Properties();
		p.put("MATCH_ID", matchId);
		p.put("SPIELARTEN", gameTypes);
		p.put("KI", Integer.toString(aiLevel));
		p.put("ZIEL", Integer.toString(targetScore));
		p.put("WYS", variant.name());
		p.put("ZIEL_ERREICHT", Integer.toString(targetReachedTeam));
		p.put("TNS", Integer.toString(trumpfNachSchieben));
		p.put("TVH", Integer.toString(trumpfVorhand));
		p.put("START_SPIELER", Integer.toString(game.dealer));
		for (int roundIdx = 0; roundIdx < rounds.size(); roundIdx++) {
			final Round round = rounds.get(roundIdx);
			p.put("PUNKTE_SPIEL_" + roundIdx, round.basePoints[0] + " " + round.basePoints[1]);
			p.put("PUNKTE_WYS_" + roundIdx, round.wysPoints[0] + " " + round.wysPoints[1]);
		}
		return p;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isStarted() {
		return game != null;
	}

	private boolean hasFreeSeat() {
		if (!isStarted()) {
			for (final Session s : seats) {
				if (s == null)
					return true;
			}
		}
		return false;
	}

	public synchronized void join(final Session player) {
		if (!hasFreeSeat())
			throw new SessionException("match already running or full");
		// Starts at a random seat and tries the others in ascending order with wrap-around, e.g.
		// start 2 tries 2, 3, 0, 1.
		int start = new Random().nextInt(4);
		int pos = start;
		for (int i = 0; i < 4; i++) {
			if (seats[pos] == null) {
				seats[pos] = player;
				player.humanPos = pos;
				// The joiner gets the match data directly, then every seated session, the joiner
				// included, gets its name.
				final Object[] matchData = matchState();
				player.send(MessageType.MATCH, matchData);
				sendPlayerName(player);
				return;
			}
			pos = ++start & 3;
		}
		throw new SessionException("join failed (match full)");
	}

	/**
	 * Allowed only before the game starts; the old seat is announced as empty with a null name
	 * before the new seat is announced.
	 */
	public synchronized void moveTo(final Session player, final int pos) {
		if (!hasFreeSeat())
			throw new SessionException("match already running or full");
		final int oldPos = player.humanPos;
		if (oldPos != pos) {
			if (seats[pos] != null)
				throw new SessionException("Position '" + pos + "' ist schon besetzt von " + player.humanName);
			seats[oldPos] = null;
			seats[pos] = player;
			player.humanPos = pos;
			broadcast(MessageType.PLAYER_NAME, oldPos, null);
			sendPlayerName(player);
		}
	}

	public void announce(final String message) {
		checkRunning();
		log.writeMark(message);
	}

	public Object[] matchState() {
		final ArrayList<String> types = new ArrayList<>();
		// Entries are split on commas only; the name*factor text is sent unchanged.
		final String[] par = gameTypes.split(",");
		for (final String s : par) {
			types.add(s);
		}
		// Order is matchId, list of game type entries, ruleset name, targetScore.
		return new Object[] { matchId, types, variant.name(), targetScore };
	}

	/**
	 * A no-op while a run is pending or no game exists. Callers hold the lock, so the pool
	 * thread's synchronized run() waits until the caller returns.
	 */
	private void scheduleRun() {
		if (!busy && null != game) {
			busy = true;
			executor.execute(this);
		}
	}

	@Override
	public synchronized void run() {
		try {
			if (game != null) {
				while (game.contract == null) {
					// After a pass, the partner chooses. For example, turn 1 becomes (1
					// + 2) & 3 = 3.
					final int pos = (game.turn + (game.geschoben ? 2 : 0)) & 3;
					broadcast(MessageType.SPIELART, pos);
					final Session human = seats[pos];
					// With at most one bid there is nothing to choose, so the
					// choice is made here even for a human seat.
					if (human == null || game.bids.size() <= 1) {
						// start AI game
						final Contract c = game.players[pos].pickMove(!game.geschoben);
						if (c != null) {
							game.startContract(c);
							broadcast(MessageType.SPIELART, pos, c.toString());
						} else {
							game.geschoben = true;
							broadcast(MessageType.GESCHOBEN, pos);
						}
					} else {
						// ask human for game type
						sendTurn(human);
						return;
					}
				}
				// Loops until all cards are played or a human seat is to play.
				while (!game.isOver()) {
					final Player ai = game.players[game.turn];
					final Session human = seats[game.turn];
					if (human != null) {
						sendTurn(human);
						return;
					}
					applyCard(ai.chooseCard());
				}
			}
		} finally {
			busy = false;
		}
	}

	/**
	 * Passing 0 leaves game.dealer unchanged.
	 */
	public synchronized void start() {
		startGame(0);
	}

	/**
	 * Does nothing once a game exists. Each gameTypes entry must contain a star followed by an
	 * integer or parseInt throws. For Herz*2 the split gives name Herz and factor 2; Slalom adds
	 * two bids, and unknown names add none.
	 */
	void startGame(final int startPlayer) {
		if (game == null) {
			game = new Game();
			final String st[] = gameTypes.split(",");
			for (int ii = 0; ii < st.length; ii++) {
				final String s = st[ii];
				final int pos = s.indexOf("*");
				final int factor = Integer.parseInt(s.substring(pos + 1));
				final String art = s.substring(0, pos);
				if ("ECKE".equalsIgnoreCase(art)) {
					game.addBid(Mode.Ecke, factor);
				} else if ("HERZ".equalsIgnoreCase(art)) {
					game.addBid(Mode.Herz, factor);
				} else if ("SCHAUFEL".equalsIgnoreCase(art)) {
					game.addBid(Mode.Schaufel, factor);
				} else if ("KREUZ".equalsIgnoreCase(art)) {
					game.addBid(Mode.Kreuz, factor);
				} else if ("OBENABE".equalsIgnoreCase(art)) {
					game.addBid(Mode.Obenabe, factor);
				} else if ("UNDEUFE".equalsIgnoreCase(art)) {
					game.addBid(Mode.Undeufe, factor);
				} else if ("SLALOM".equalsIgnoreCase(art)) {
					game.addBid(Mode.SlalomObe, factor);
					game.addBid(Mode.SlalomUnde, factor);
				}
			}
			// The dealer is set to the seat before startPlayer, e.g. startPlayer 2 gives dealer 1;
			// 0 leaves the dealer as Game set it.
			if (startPlayer != 0)
				game.dealer = (startPlayer - 1) & 3;
			game.setAiLevel(aiLevel);
			game.variant = variant;
			game.trumpfNachSchieben = trumpfNachSchieben;
			game.trumpfVorhand = trumpfVorhand;
			// Empty target for the snapshots taken in startNextRound.
			initialGame = new Game();
			startNextRound();
			return;
		}
	}

	/**
	 * The game is reset before the snapshot is taken, so replayRound restarts from the state after
	 * reset; the new Round must exist before scheduleRun lets AI moves record points.
	 */
	private void startNextRound() {
		bestWysSeat = -1;
		game.reset();
		game.copyTo(initialGame);
		log.logState(game, seats);
		// neue Spielrunde vorbereiten
		rounds.add(new Round(this));
		broadcastState();
		scheduleRun();
	}

	/**
	 * Restores the snapshot and discards the current round. teamTotals is rebuilt from the
	 * remaining rounds because Wys and Stöck already added to it during the discarded round, and
	 * any reached target is cleared.
	 */
	public synchronized void replayRound() {
		checkRunning();
		bestWysSeat = -1;
		initialGame.copyTo(game);
		log.logState(game, seats);
		rounds.remove(rounds.size() - 1);
		teamTotals[0] = 0;
		teamTotals[1] = 0;
		for (final Round r : rounds) {
			teamTotals[0] += r.basePoints[0] + r.wysPoints[0];
			teamTotals[1] += r.basePoints[1] + r.wysPoints[1];
		}
		rounds.add(new Round(this));
		targetReachedTeam = -1;
		broadcastState();
		scheduleRun();
	}

	/**
	 * Deals the next game of the same match; refused while a team has reached the target or cards
	 * remain.
	 */
	public synchronized void nextGame() {
		checkRunning();
		if (targetReachedTeam >= 0)
			throw new SessionException("Partie beendet, Zielpunkte durch ein Team schon erreicht");
		if (!game.isOver())
			throw new SessionException("Spiel ist noch nicht fertig");
		startNextRound();
	}

	public synchronized void nextMatch() {
		checkRunning();
		if (targetReachedTeam < 0)
			throw new SessionException("Partie noch nicht fertig, Zielpunkte durch KEIN Team erreicht");
		// A team's seats share parity (team = seat & 1). If the dealer is not in the winning team
		// it moves one seat, e.g. winner 0 and dealer 3 gives dealer 4, which has even parity.
		if ((game.dealer & 1) != targetReachedTeam) {
			game.dealer++;
		}
		teamTotals[0] = 0;
		teamTotals[1] = 0;
		rounds.clear();
		targetReachedTeam = -1;
		startNextRound();
	}

	/**
	 * The seat falls back to the AI. When no human remains the game is dropped and the match
	 * unregistered; otherwise scheduleRun lets the AI continue if it is now that seat's turn.
	 */
	public synchronized void removeSeat(final Session human) {
		int pos = human.humanPos;
		seats[human.humanPos] = null;
		human.humanPos = -1;
		// to AI
		broadcast(MessageType.LEAVING, pos);
		broadcast(MessageType.PLAYER_NAME, pos, null);
		int humans = 0;
		for (int ii = 0; ii < 4; ii++)
			if (seats[ii] != null) {
				humans++;
			}
		if (humans == 0) {
			this.game = null;
			this.initialGame = null;
			matches.remove(matchId);
		}
		scheduleRun();
	}

	private synchronized void broadcastState() {
		// Clients are told to clear their state before fresh match data, hand and points are sent
		// to each seated session.
		broadcast(MessageType.CLEAR_STATE);
		final Object[] matchData = matchState();
		for (final Session s : seats)
			if (s != null) {
				s.send(MessageType.MATCH, matchData);
				sendHand(s);
				sendPoints(s);
			}
	}

	/**
	 * Ein menschlicher Spieler schiebt.
	 */
	public synchronized void pass(final Session player) {
		checkRunning();
		if (game.contract != null)
			throw new SessionException("Spielart schon gewählt " + game.contract);
		final int playerPos = game.turn;
		if (playerPos != player.humanPos)
			throw new SessionException("du bist nicht dran");
		// With geschoben set, run() gives the choice to the partner seat, (turn + 2) & 3.
		game.geschoben = true;
		broadcast(MessageType.GESCHOBEN, playerPos);
		scheduleRun();
	}

	/**
	 * Ein menschlicher Spieler hat eine Spielart gewählt.
	 */
	public synchronized void chooseGameType(final Session player, final Contract c) {
		checkRunning();
		if (game.contract != null)
			throw new SessionException("Spielart schon gewählt " + game.contract);
		// The chooser is the dealer, or the dealer's partner after a pass, e.g. dealer 1 with a
		// pass gives (1 + 2) & 3 = 3.
		final int playerPos = (game.dealer + (game.geschoben ? 2 : 0)) & 3;
		if (playerPos != player.humanPos)
			throw new SessionException("du bist nicht dran");
		boolean found = false;
		// Only the contracts in game.bids may be chosen.
		for (final Contract p : (ArrayList<Contract>) game.bids) {
			if (p.equals(c)) {
				found = true;
				break;
			}
		}
		if (!found)
			throw new SessionException(c + "-Spiel in diesem Spiel nicht erlaubt");
		game.startContract(c);
		broadcast(MessageType.SPIELART, playerPos, c.toString());
		scheduleRun();
	}

	/**
	 * Ein menschlicher Spieler hat eine Karte gelegt.
	 */
	public synchronized void playCard(final Session player, final Card card) {
		checkRunning();
		if (game.contract == null)
			throw new SessionException("Spielart noch nicht gewählt");
		final int playerPos = game.turn;
		if (playerPos != player.humanPos)
			throw new SessionException("du bist nicht dran");
		final Player p = game.players[playerPos];
		// A card may be played only if its bit is set both in hand and in availableCards().
		if ((p.hand & card.bit) == 0)
			throw new SessionException("Du hast die Karte " + card + " nicht");
		if ((p.availableCards() & card.bit) == 0)
			throw new SessionException("Karte " + card + " ist hier nicht erlaubt");
		// The card leaves the hand here before applyCard; AI cards from chooseCard go to applyCard
		// without this call.
		p.removeCard(card);
		// send move result to all human players
		applyCard(card);
		scheduleRun();
	}

	/**
	 * Does nothing once the game is over. Otherwise it logs and plays the card, then handles Wys
	 * in the first trick, Stöck, a finished trick and the end of the game, in that order,
	 * broadcasting each step.
	 */
	private void applyCard(final Card card) {
		if (!game.isOver()) {
			log.logPlay(card, game);
			final int player = game.turn;
			game.playCard(card);
			// Read after game.playCard, so the flag tells whether this card now leads the trick.
			final boolean bestCard = card == game.bestCard;
			broadcast(MessageType.KARTE, player, card, bestCard ? 1 : 0);
			// Wys is declared only during the first trick, using each player's best entry in
			// game.wys. It is announced while no leader exists, when it scores at least the
			// leader's points, when the partner leads, or for the first two cards.
			if (game.cardsPlayed <= 4) {
				// Only the first list entry is announced and compared.
				final ArrayList<Wys> wys = game.wys[player];
				if (wys != null && wys.size() > 0) {
					final Wys wysCard = wys.get(0);
					Wys leadingWys = null;
					if (bestWysSeat >= 0) {
						leadingWys = (Wys) game.wys[bestWysSeat].get(0);
					}
					if (leadingWys == null || wysCard.points >= leadingWys.points
							|| bestWysSeat == ((player + 2) & 3) || game.cardsPlayed <= 2) {
						broadcast(MessageType.WYS_MELDEN, player, wysCard.points);
					}
					final CardComparator comparator = (CardComparator) Wys.comparators.get(game.contract.mode);
					// A positive result moves the lead to this seat; zero keeps the earlier seat,
					// so on equal Wys the first to play keeps the lead.
					if (leadingWys == null || comparator.compare(leadingWys, wysCard) > 0) {
						bestWysSeat = player;
					}
				}
			}
			// Stöck is awarded when the holder plays trump queen or king and neither remains in
			// that player's hand, i.e. on the second of the two.
			if (card.suit == game.trumpSuit && game.stockHolder == player
					&& (card.rank == Rank._D || card.rank == Rank._K)
					&& ((Card.of(game.trumpSuit, Rank._D).bit | Card.of(game.trumpSuit, Rank._K).bit)
							& game.players[player].hand) == 0) {
				awardStoeck();
			}
			// While game.hasLeadCard() holds and Stöck is still unawarded, it is awarded early if
			// 20 more points reach the target, e.g. 985 + 20 >= 1000; the test adds a plain 20
			// while addWysPoints multiplies by the contract value.
			if (game.hasLeadCard() && game.stockHolder >= 0
					&& (teamTotals[game.stockHolder & 1] + 20 >= targetScore)) {
				// Read before awardStoeck sets stockHolder to -1.
				final int ourTeam = game.stockHolder & 1;
				awardStoeck();
				finishMatch(ourTeam);
			}
			// After the fourth card the leading Wys seat shows all its Wys, then its partner does,
			// and every Wys of both seats adds points.
			if (game.cardsPlayed == 4 && bestWysSeat >= 0) {
				int playerPos = bestWysSeat;
				broadcast(MessageType.WYS_GÜLTIG, playerPos);
				// the leading player and then the partner show their Wys
				for (int turn = 0; turn < 2; turn++) {
					for (final Wys wysCard : (ArrayList<Wys>) game.wys[playerPos]) {
						final ArrayList<Card> wyscards = Card.toCardList(wysCard.cardBits);
						broadcast(MessageType.WYS_ZEIGEN, playerPos, wysCard.points, wyscards);
						currentRound().addWysPoints(playerPos, wysCard.points);
						broadcastPoints();
						game.forbidCards(playerPos, wysCard.cardBits);
					}
					// After the second step playerPos is back at the leading seat, and both seats
					// belong to one team, so the check below tests that team.
					playerPos = (playerPos + 2) & 3;
				}
				if (teamTotals[playerPos & 1] >= targetScore) {
					finishMatch(playerPos & 1);
				}
			}
			if (game.hasLeadCard()) {
				broadcast(MessageType.STICH, game.turn);
				game.clearTrick();
				// lets check for match end
				for (int team = 0; team < 2; team++) {
					final int newTotal = teamTotals[team] + game.teamScore(team);
					if (newTotal >= targetScore) {
						finishMatch(team);
					}
				}
				if (!game.isOver()) {
					// E.g. after 8 cards the next round number is 8 / 4 + 1 = 3.
					final int round = game.cardsPlayed / 4 + 1;
					broadcast(MessageType.RUNDE, round);
				}
			}
			if (game.isOver()) {
				// If finishMatch already ran, base points are recorded; counting again with the
				// final, different scores would make setBasePoints throw.
				if (targetReachedTeam < 0) {
					currentRound().countBasePoints();
					log.flush();
				}
				broadcastPoints();
				broadcast(MessageType.SPIELENDE);
				broadcast(MessageType.JASSTAFEL);
			}
		}
	}

	/**
	 * Adds 20 times the contract value to the holder's team; clearing stockHolder stops both Stöck
	 * checks in applyCard from firing again.
	 */
	private void awardStoeck() {
		broadcast(MessageType.WYS_MELDEN, game.stockHolder, "Stöck");
		currentRound().addWysPoints(game.stockHolder, 20);
		game.stockHolder = -1; // kann nur einmal aufgerufen werden
		broadcastPoints();
	}

	/**
	 * Only the first team to reach the target is kept; base points are taken from the game's
	 * current scores, mid-game if needed.
	 */
	private void finishMatch(final int team) {
		if (targetReachedTeam < 0) {
			targetReachedTeam = team;
			currentRound().countBasePoints();
			broadcastPoints();
			broadcast(MessageType.BEDANKEN, targetReachedTeam);
			log.flush();
		}
	}

	public synchronized void sendHand(final Session player) {
		checkRunning();
		final Player p = game.players[player.humanPos];
		final ArrayList<Card> cards = Card.toCardList(p.hand);
		player.send(MessageType.HANDKARTEN, p.seat, cards);
	}

	public synchronized void sendState(final Session player) {
		checkRunning();
		// The choosing seat is the dealer, or the dealer's partner after a pass.
		final int dealer = (game.dealer + (game.geschoben ? 2 : 0)) & 3;
		if (game.geschoben) {
			player.send(MessageType.GESCHOBEN, game.dealer);
		}
		if (game.contract == null) {
			player.send(MessageType.SPIELART, dealer);
		} else {
			player.send(MessageType.SPIELART, dealer, game.contract.toString());
		}
	}

	public synchronized void sendRound(final Session player) {
		// Sends nothing before the first deal or once the game is over; the round number is
		// computed as in applyCard and sent with the current trick cards and best card.
		if (game != null && !game.isOver()) {
			final int round = game.cardsPlayed / 4 + 1;
			player.send(MessageType.RUNDE, round, game.trickCards, game.bestCard);
		}
	}

	/**
	 * Only the seat that must act gets a prompt; other sessions get nothing while the game runs.
	 * Any session asking after the end gets points and SPIELENDE.
	 */
	public synchronized void sendTurn(final Session player) {
		checkRunning();
		if (game.isOver()) {
			sendPoints(player);
			player.send(MessageType.SPIELENDE);
		} else {
			int playerPos = game.turn;
			if (game.contract == null) {
				if (game.geschoben) {
					playerPos = ((playerPos + 2) & 3);
				}
				if (playerPos == player.humanPos) {
					player.send(MessageType.SPIELART, playerPos);
				}
			} else {
				if (playerPos == player.humanPos) {
					final Player p = game.players[playerPos];
					final long availableCards = p.availableCards();
					if (player.kiDisplayMode > 0) {
						// The map is walked once, so cards and evaluation stay paired by index in
						// the map's iteration order.
						final HashMap<Card, Integer> scores = p.scoreCards(availableCards, player.kiDisplayMode);
						final ArrayList<Card> cards = new ArrayList<>();
						final ArrayList<Integer> evaluation = new ArrayList<>();
						for (final Map.Entry<Card, Integer> entry : scores.entrySet()) {
							final Card card = entry.getKey();
							final int score = entry.getValue();
							cards.add(card);
							evaluation.add(score);
						}
						player.send(MessageType.DEIN_ZUG, cards, evaluation);
					} else {
						final ArrayList<Card> cards = Card.toCardList(availableCards);
						player.send(MessageType.DEIN_ZUG, cards);
					}
				}
			}
		}
	}

	private void broadcastPoints() {
		for (final Session s : seats) {
			if (s != null) {
				sendPoints(s);
			}
		}
	}

	public synchronized void sendPoints(final Session player) {
		// The whole history is sent each time, one message per round index.
		for (int idx = 0; idx < rounds.size(); idx++) {
			final Round round = rounds.get(idx);
			// Each round sends the Wys points first, then the base points, per team.
			player.send(MessageType.PUNKTE, idx, new int[] { round.wysPoints[0], round.basePoints[0] },
					new int[] { round.wysPoints[1], round.basePoints[1] });
		}
	}

	private void broadcast(final MessageType command, final Object... values) {
		// One message object is built and delivered to every seated session; AI seats are skipped.
		final Message2 message = new Message2(command, values);
		for (final Session s : seats) {
			if (s != null) {
				s.deliver(message);
			}
		}
	}

	private void checkRunning() {
		// game is null before start and after the last human leaves.
		if (game == null)
			throw new SessionException("not running");
	}

	public void sendPlayerName(final Session player) {
		// moveTo and removeSeat send PLAYER_NAME with a null name to mark an emptied seat.
		broadcast(MessageType.PLAYER_NAME, player.humanPos, player.humanName);
	}
}
