/*
 * Holds the client's view of a Jass match in one shared static instance and updates it from server
 * messages. handleMessage switches on the message type and writes plain fields such as hand, table
 * cards, Wys, trump and scores, which other classes read directly; reset empties them and uses -1
 * for no seat. A trick is credited to its leader only when the next RUNDE or SPIELENDE calls
 * clearTrick. getScore sums the lists that PUNKTE fills.
 */
package ch.garsator.jass;

import android.content.Context;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.ai.Mode;
import ch.garsator.jass.ai.Suit;
import ch.garsator.jass.net.Message2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class GameState {
	private static GameState instance = null;

	String matchName;

	ArrayList gameTypes = new ArrayList();
	String[] playerLabels = new String[ 4 ];
	String sessionName;
	int zielPunkte;

	ArrayList hand = new ArrayList( 9 );
	/**
	 * Keys are the cards the player may play; values are ratings as Double, or null. SPIELART and
	 * DEIN_ZUG fill this map.
	 */
	final HashMap playableCards = new HashMap();

	String[] announcedWys = new String[ 4 ];
	Card[] playedCards = new Card[ 4 ];
	/**
	 * Tricks won per seat, raised by clearTrick.
	 */
	int[] trickCounts = new int[ 4 ];

	int ownSeat;

	private CardSortOrder sortOrder;

	boolean cardsRevealed;

	int currentRound;

	/**
	 * Stays -1 until a GESCHOBEN message names a seat.
	 */
	int shoverIndex;

	int currentPlayer;
	Mode trumpf;
	int factor;
	int validWysPlayer;

	int trickLeader;

	ArrayList wysA = new ArrayList();
	ArrayList wysB = new ArrayList();
	ArrayList pointsA = new ArrayList();
	ArrayList pointsB = new ArrayList();

	boolean roundOver;
	
	boolean matchOver;

	/**
	 * The first call loads the french card set and builds the instance with a fixed seat, labels,
	 * Wys texts, table cards, hand, trump and factor; later calls return the same object.
	 */
	public static GameState getInstance (Context activity) {
		if (instance == null) {
			BitmapCache.loadCardSet(activity, "french");

			instance = new GameState();

			/* dummies */
			instance.ownSeat = 0;
			for (int i = 0; i < 4; i++) {
				instance.playerLabels[ i ] = "Sp" + i;
				instance.announcedWys[ i ] = (i + 1) + "0";
				instance.playedCards[ i ] = Card.byIndex(i);
			}
			instance.validWysPlayer = 0;
			for (int i = 0; i < 9; i++) {
				instance.hand.add(Card.byIndex(i * 3 + 1));
			}
			instance.shoverIndex = 1;
			instance.trumpf = Mode.Herz;
			instance.factor = 2;
			instance.currentPlayer = 3;
		}
		return instance;
	}

	public static void setInstance (GameState state) {
		instance = state;
	}

	public GameState () {
		reset();
	}

	/**
	 * Clears match and trick data but keeps playerLabels, matchName and sessionName; seat fields
	 * go to -1 and the round to 1.
	 */
	private void reset () {
		gameTypes.clear();
		zielPunkte = 0;
		for (int i = 0; i < 4; i++) {
			announcedWys[ i ] = null;
			playedCards[ i ] = null;
			trickCounts[ i ] = 0;
		}
		ownSeat = -1;
		hand.clear();
		playableCards.clear();
		sortOrder = CardSortOrder.standardOrder;

		cardsRevealed = false;

		currentRound = 1;
		shoverIndex = -1;
		currentPlayer = -1;
		trumpf = null;
		factor = 0;
		validWysPlayer = -1;

		trickLeader = -1;

		wysA.clear();
		wysB.clear();
		pointsA.clear();
		pointsB.clear();

		roundOver = false;
		
		matchOver = false;
	}

	private static final HashMap parsers = new HashMap();

	/* Collects all parseXxx(String[]) methods, keyed by the part after "parse" */
	static {
		for (Method m : GameState.class.getDeclaredMethods()) {
			String meth = m.getName();
			if (meth.startsWith("parse")) {
				if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == String[].class) {
					parsers.put(meth.substring("parse".length()), m);
				}
			}
		}

	}

	/**
	 * Returns true for each type handled here and false for any other. Arguments are cast to the
	 * types each case expects, so messages must carry them in that shape.
	 */
	final boolean handleMessage (Message2 msg) {
		boolean result = true;
		switch (msg.type) {
			case CLEAR_STATE:
				reset();
				break;
			case MATCH:

				// With no args the match is left and the state reset. Otherwise arg 1 holds the
				// game types and arg 3 the target points.
				if (msg.args.length == 0) {
					matchName = null;
					reset();
				} else {
					matchName = msg.getString(0);
					// The list from the message becomes gameTypes itself; TrumpfDialog reads its
					// entries as strings.
					gameTypes = (ArrayList) msg.args[ 1 ];
					zielPunkte = msg.getInt(3);
				}
				break;
			case HANDKARTEN:

				ownSeat = msg.getInt(0);
				hand = (ArrayList) msg.args[ 1 ];
				long mask = 0;
				for (int i = 0; i < hand.size(); i++) {
					mask |= ((Card) hand.get(i)).suit.mask;
				}

				// Only a full nine-card hand chooses a new order. If the OR of the suit masks has
				// exactly 27 set bits, kreuzLast is picked when all bits of the Ecke and Herz
				// masks are present, else schaufelFirst; any other count picks standard. Smaller
				// hands keep the previous order.
				if (hand.size() == 9) {
					if (Long.bitCount(mask) == 27) {
						long redSuits = Suit.Ecke.mask | Suit.Herz.mask;
						if ((mask & redSuits) == redSuits) {
							sortOrder = CardSortOrder.kreuzLastOrder;
						} else {
							sortOrder = CardSortOrder.schaufelFirstOrder;
						}
					} else {
						sortOrder = CardSortOrder.standardOrder;
					}
				}
				Collections.sort(hand, sortOrder);
				break;
			case PLAYER_NAME:
				int index = msg.getInt(0);
				String name = msg.getString(1);

				if (isPlayerIndex(index)) {
					playerLabels[ index ] = name;
				}
				break;
			case KARTE:

				// Arg 2 equal to 1 marks the card as the lead, which makes that seat trickLeader.
				playCard(msg.getInt(0), (Card) msg.args[ 1 ], (msg.getInt(2) == 1));
				break;
			case GESCHOBEN:

				shoverIndex = msg.getInt(0);
				break;
			case WYS_MELDEN:
				index = msg.getInt(0);
				Object wys = msg.args[ 1 ];

				if (isPlayerIndex(index)) {
					announcedWys[ index ] = wys.toString();
				}
				break;
			case WYS_GÜLTIG:

				validWysPlayer = msg.getInt(0);
				break;
			case STICH:

				// The next clearTrick credits this seat with a trick.
				trickLeader = msg.getInt(0);
				break;
			case RUNDE:

				// clearTrick credits the previous trick to its winner before the round number
				// changes; a RUNDE that repeats the current round (a STATUS answer) credits nothing.
				if (msg.getInt(0) == currentRound) {
					trickLeader = -1;
				}
				clearTrick();

				currentRound = msg.getInt(0);

				// With three args the round also carries the cards already on the table, seat by
				// seat, plus the lead card; the card that is the same object as arg 2 sets
				// trickLeader.
				if (msg.args.length == 3) {
					Card leadCard = (Card) msg.args[ 2 ];
					Card[] arr = (Card[]) msg.args[ 1 ];
					for (int i = 0; i < 4 && i < arr.length; i++) {
						Card card = arr[ i ];
						playCard(i, card, card == leadCard);
					}
				}
				break;
			case SPIELENDE:

				// Clearing credits the last trick of the round; roundOver then stays true until
				// reset.
				clearTrick();

				roundOver = true;
				break;
			case PUNKTE:
				// Round 0 starts fresh lists; each message appends one entry per team, taken from
				// element 0 (Wys) and element 1 (points).
				if (msg.getInt(0) == 0) {
					wysA.clear();
					wysB.clear();
					pointsA.clear();
					pointsB.clear();
				}
				// Example: teamA {20, 57} appends 20 to wysA and 57 to pointsA.
				int[] teamA = (int[]) msg.args[ 1 ];
				int[] teamB = (int[]) msg.args[ 2 ];
				wysA.add(Integer.valueOf(teamA[ 0 ]));
				wysB.add(Integer.valueOf(teamB[ 0 ]));
				pointsA.add(Integer.valueOf(teamA[ 1 ]));
				pointsB.add(Integer.valueOf(teamB[ 1 ]));

				break;
			case SESSION:
				sessionName = msg.getString(0);
				break;
			case SPIELART:

				currentPlayer = msg.getInt(0);
				// A single-arg message naming the own seat reveals the hand and makes every
				// hand card selectable.
				if (msg.args.length == 1 && currentPlayer == ownSeat) {
					cardsRevealed = true;
					playableCards.clear();
					for (Iterator iterator = hand.iterator(); iterator.hasNext();) {
						Card c = (Card) iterator.next();
						playableCards.put(c, null);
					}
				} else if (msg.args.length == 2) {
					String arg = msg.getString(1);
					// The arg must contain '*', e.g. "X*2" gives mode name "X" and factor 2;
					// without it substring(0, -1) throws.
					int split = arg.indexOf('*');
					trumpf = Mode.fromName(arg.substring(0, split));
					factor = Integer.parseInt(arg.substring(split + 1));
				}

				break;
			case DEIN_ZUG:
				cardsRevealed = true;
				
				playableCards.clear();
				// The keys are the playable cards; the values are the ratings from arg 1 (card
				// rating on), as Double for GameView, or null without it.
				ArrayList ratings = msg.args.length > 1 ? (ArrayList) msg.args[ 1 ] : null;
				int r = 0;
				for (Iterator iterator = ((ArrayList) msg.args[0]).iterator(); iterator.hasNext();) {
					Card c = (Card) iterator.next();
					playableCards.put(c, ratings == null ? null : Double.valueOf(((Number) ratings.get(r++)).doubleValue()));
				}

				break;
			case BEDANKEN:
				matchOver = true;
				
				break;
			default:

				result = false;
		}
		return result;
	}

	/**
	 * Re-sorts the hand with the order chosen by the last nine-card HANDKARTEN.
	 */
	final void sortHand () {
		Collections.sort(hand, sortOrder);
	}

	/**
	 * Counts seats with a card on the table, from 0 to 4; for example, cards at seats 0 and 2 give
	 * 2.
	 */
	final int countPlayedCards () {
		int i = 0;
		for (int j = 0; j < 4; j++) {
			if (playedCards[ j ] != null) {
				i++;
			}
		}
		return i;
	}

	private static boolean isPlayerIndex (int index) {
		return index >= 0 && index < 4;
	}

	/**
	 * Lays a card at a seat and removes it from the own hand. ArrayList.remove matches by equals,
	 * so a card that is not in the hand leaves the hand as it is.
	 */
	private void playCard (int pos, Card card, boolean lead) {
		if (!isPlayerIndex(pos)) {
			return;
		}
		playedCards[ pos ] = card;
		if (lead) {
			trickLeader = pos;
		}

		hand.remove(card);
	}

	/**
	 * Empties the table and Wys slots and adds one to the leader's trick count, with -1 crediting
	 * nothing. For example, trickLeader 2 raises trickCounts[2] by one before both marker fields
	 * return to -1.
	 */
	private void clearTrick () {
		for (int j = 0; j < 4; j++) {
			announcedWys[ j ] = null;
			playedCards[ j ] = null;
		}
		if (trickLeader >= 0 && trickLeader < trickCounts.length) {
			trickCounts[ trickLeader ]++;
		}
		validWysPlayer = -1;
		trickLeader = -1;
	}

	/**
	 * team 0 selects team A, any other value team B. The result is all point entries plus all Wys
	 * entries.
	 */
	final int getScore (int team) {
		// Example: pointsA [57, 100] and wysA [20, 0] give team 0 a score of 177.
		ArrayList points = team == 0 ? pointsA : pointsB;
		ArrayList wys = team == 0 ? wysA : wysB;
		int score = 0;

		for (int i = 0; i < points.size(); i++) {
			score += ((Integer) points.get(i)).intValue();
		}
		for (int i = 0; i < wys.size(); i++) {
			score += ((Integer) wys.get(i)).intValue();
		}
		return score;
	}
}
