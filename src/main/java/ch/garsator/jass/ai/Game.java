package ch.garsator.jass.ai;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents the state of a Jass Game.
 * <p/>
 * Seats 0 and 2 form one team, seats 1 and 3 the other.
 * <p/>
 * The round phase is not explicitly saved, since it depends implicitly on <code>cardsPlayed</code>.
 */
public final class Game {

	/**
	 * An instance of the all-purpose Random number generator.
	 */
	static final LcgRandom random = new LcgRandom();
	/** the random number generator used for dealing */
	static final LcgRandom seeder = new LcgRandom();

	static {
		final long seed = seeder.getState();
		// Passing this value to new LcgRandom(seed) reproduces the same sequence of deals.
		System.out.format("Seed: 0x%016XL\n", seed);
	}

	public double ratio;
	public Contract contract;
	byte rankValues[];
	/** the order value for all 36 cards. Higher number means higher rank. */
	byte rankOrder[];
	public boolean geschoben;
	public Suit trumpSuit;
	/** trumpSuit == null ? 0L : Card.of(trumpSuit, _B).bit */
	public long trumpMask;

	/**
	 * number of cards played so far. "cardsPlayed & 3" is the number of cards on the table (0 to 3) and thus tells the
	 * round phase.
	 */
	public int cardsPlayed;

	/** the seat holding the best card of the current trick; leads the next trick */
	int leader;
	/** bit <i>n</i> set means player <i>n</i> won a trick. */
	int roundWinners;
	public int trumpfNachSchieben;
	public int trumpfVorhand;
	public ArrayList bids = new ArrayList();

	public Ruleset variant = Ruleset.OHNE;
	/** the four players, indexed by seat */
	public Player[] players = new Player[4];
	/** seat of the current dealer, advanced on every reset */
	public int dealer;
	public int stockHolder;

	/** the cards each player is known not to hold, used in redistribution */
	public long forbidden[] = new long[4];
	public Card leadCard = null;
	/** best card on the table in the current round */
	public Card bestCard = null;
	/** the result of Wys.inHand for each seat, set in startContract */
	public ArrayList wys[] = new ArrayList[4];
	/** the already played cards, which count for the bestCard evaluation. null if not played yet. */
	public Card trickCards[] = new Card[4];
	/** the seat whose turn it is. */
	public int turn = 0;

	public boolean verbose = false;

	public int lastWinner = -1;

	public final int depth;
	int playouts;

	public Game() {
		this(0, 1000);
	}

	Game(final int depth, final int playouts) {
		this.depth = depth;
		this.playouts = playouts;
		// Starts at -1 so that the first reset makes seat 0 the dealer.
		dealer = -1;
		for (int i = 0; i < 4; i++) {
			players[i] = new StrategicPlayer(this, i);
		}
	}

	public final void addBid(final Mode mode, final int value) {
		bids.add(new Contract(mode, value));
	}

	public final void setAiLevel(int t) {
		if (t <= 0) {
			t = 1;
		}
		// Clamped to 1..100 and then scaled, so 0 becomes 10 and 250 becomes 1000.
		t = t <= 100 ? t : 100;
		t = t * 10;
		playouts = t;
	}

	/**
	 * resets the game state, advances the dealer and deals new cards to the players.
	 */
	public final void reset() {
		contract = null;
		rankValues = null;
		rankOrder = null;
		geschoben = false;
		trumpSuit = null;
		trumpMask = 0;
		cardsPlayed = 0;
		roundWinners = 0;
		stockHolder = -1;
		for (int i = 0; i < 4; i++) {
			players[i].reset();
			forbidden[i] = 0L;
		}
		clearTrick();
		dealer = (dealer + 1) & 3;
		turn = dealer;

		final ArrayList cards = new ArrayList();
		Collections.addAll(cards, Card.cards);
		for (int i = 0; i < 4; i++) {
			wys[i] = null;
			final Player p = players[i];
			p.reset();
			// Nine draws without replacement per seat use up all 36 cards.
			for (int r = 0; r < 9; r++) {
				p.addCard((Card) cards.remove(seeder.nextInt(cards.size())));
			}
		}
	}

	public final boolean isOver() {
		return cardsPlayed >= 36;
	}

	/**
	 * Sets the contract of the game and, if the variant is not <code>Ruleset.OHNE</code>, collects the declarations and
	 * the Stöck of the players.
	 */
	public final void startContract(final Contract b) {
		contract = b;
		rankValues = (byte[]) Card.pointsByMode.get(b.mode);
		rankOrder = (byte[]) Card.rankOrderBySuit.get(b.mode.suit);
		trumpSuit = b.mode.suit;
		// trumpMask holds only the trump Bube, the one trump a player may keep back.
		trumpMask = trumpSuit == null ? 0L : Card.of(trumpSuit, Rank._B).bit;
		if (verbose) {
			System.out.println("Spiel:" + b);
		}

		if (variant != Ruleset.OHNE) {
			// Stöck: trump Ober and König
			final long stoeckMask = trumpSuit == null ? -1L : Card.of(trumpSuit, Rank._D).bit | Card.of(trumpSuit, Rank._K).bit;
			for (int i = 0; i < 4; i++) {
				// Seats are visited starting at turn.
				final Player seat = players[(turn + i) & 3];
				final ArrayList seatWys = Wys.inHand(seat.hand, contract.mode, variant);
				wys[seat.seat] = seatWys;
				if (verbose && seatWys.size() > 0) {
					System.out.println("Spieler#" + seat.seat + " weist " + seatWys);
				}
				if ((seat.hand & stoeckMask) == stoeckMask) {
					stockHolder = seat.seat;
					if (verbose) {
						System.out.println("Spieler#" + seat.seat + " weist Stöck");
					}
				}
			}
		}
	}

	/**
	 * Plays out the remaining cards, letting each player choose his card.
	 */
	public final void playOut() {
		for (;;) {
			// The table is cleared when the next trick starts, not when one ends, so the finished
			// trick stays visible to hasLeadCard.
			if ((cardsPlayed & 3) == 0) {
				if (cardsPlayed == 36) {
					break;
				}
				if (verbose) {
					System.out.println("Runde " + ((cardsPlayed / 4) + 1) + " ------------------------------------------");
				}
				clearTrick();
			}

			final Player player = players[turn];
			if (verbose) {
				System.out.print("          " + player.toString());
			}
			final Card card = player.chooseCard();
			if (verbose) {
				System.out.println(" spielt " + card);
			}
			playCard(card);
		}
		if (verbose) {
			System.out.println("=================================================");
			System.out.println("Spielende. Punkte TeamA:" + teamScore(0) + " TeamB:" + teamScore(1));
		}
		return;
	}

	/**
	 * true if a trick is complete and its cards have not been cleared yet.
	 */
	public final boolean hasLeadCard() {
		return ((cardsPlayed & 3) == 0) && (leadCard != null);
	}

	/**
	 * clear the cards on the table for the next round
	 */
	public final void clearTrick() {
		trickCards[0] = trickCards[1] = trickCards[2] = trickCards[3] = null;
		leadCard = bestCard = null;
	}

	/**
	 * the player {@link #turn} plays a card. Updates the best card, the cards known to be forbidden for the player and,
	 * at the end of a trick, the points of the trick winner.
	 *
	 * @param c the played card
	 */
	public final void playCard(final Card c) {
		trickCards[turn] = c;

		if (leadCard == null) {
			// this card leads a new round
			leadCard = c;
			bestCard = c;
			leader = turn;
		} else {
			boolean best = false;
			if (c.suit == bestCard.suit) {

				// Tricks 0, 2, 4 and so on are ascending; / binds tighter than &. At cardsPlayed 5
				// the trick is 1, which is descending.
				final boolean aufsteigend = (cardsPlayed / 4 & 1) == 0;
				final boolean unde = (contract.mode == Mode.Undeufe) | (((contract.mode == Mode.SlalomUnde) & aufsteigend));
				// The lower order wins always in Undeufe, on even tricks in SlalomUnde and on odd
				// tricks in SlalomObe.
				final boolean lowerWins = unde | (((contract.mode == Mode.SlalomObe) & !aufsteigend));
				final byte ordC = rankOrder[c.index];
				final byte ordB = rankOrder[bestCard.index];
				best = lowerWins ? ordC < ordB : ordC > ordB;
			} else {
				// Off the best card's suit, only a trump can take over. Once the trick is trumped,
				// even the lead suit loses.
				best = c.suit == trumpSuit;
			}
			if (best) {
				bestCard = c;
				leader = turn;
			}
		}

		// make sure everyone else remembers that this card is not available
		final long cardBit = c.bit;
		// Applies to all seats, the player included, since the card has left every hand.
		for (int i = 0; i < 4; i++) {
			forbidden[i] |= cardBit;
		}

		if (trumpSuit != null) {
			if (leadCard.suit == trumpSuit) {
				// A player not following a trump lead has no trump left except possibly the Bube.
				if (c.suit != trumpSuit) {
					// no trumps left, except possibly the trump Bube
					forbidden[turn] |= trumpSuit.mask & ~trumpMask;
				}
			} else {
				if (c.suit == trumpSuit) {
					// a trump below the best card means the player holds nothing but trumps
					if (c != bestCard) {
						forbidden[turn] |= 0xfffffffffL ^ trumpSuit.mask;
					}
				} else {
					// Neither followed nor trumped, so the player has no card of the lead suit.
					if (c.suit != leadCard.suit) {
						forbidden[turn] |= leadCard.suit.mask;
					}
				}
			}
		} else {
			if (c.suit != leadCard.suit) {
				forbidden[turn] |= leadCard.suit.mask;
			}
		}

		turn = (turn + 1) & 3;
		cardsPlayed++;

		if ((cardsPlayed & 3) == 0) {
			// account for points
			int points = rankValues[trickCards[0].index] + rankValues[trickCards[1].index] + rankValues[trickCards[2].index]
					+ rankValues[trickCards[3].index];
			// The last trick earns 5 more points.
			if (cardsPlayed == 36) {
				points += 5;
				// 10 >> (leader & 1) is 0b1010 (seats 1 and 3) for an even leader and 0b0101
				// (seats 0 and 2) for an odd one, i.e. the opponents. It is checked before the
				// leader's own bit is added.
				if ((10 >> (leader & 1) & roundWinners) == 0) { // opponents won no trick
					points += 100;
				}
			}
			players[leader].addPoints(points);
			roundWinners |= 1 << leader;
			if (verbose) {
				System.out.println("Spieler#" + leader + " gewinnt " + points + " Punkte");
			}
			// The trick winner leads the next trick.
			turn = leader;
		}
	}

	/**
	 * Calculate the points of the team of the given seat, multiplied by the contract value.
	 *
	 * @param seat
	 * @return team score
	 */
	public final int teamScore(final int seat) {
		final int p = (seat & 1);
		// e.g. 157 team points at contract value 2 give 314. Needs the contract set by
		// startContract.
		return (players[p].points + players[p + 2].points) * contract.value;
	}

	/**
	 * Copy all relevant data from this object to orig.
	 */
	public final void copyTo(final Game orig) {
		// bids, contract and the tables are shared by reference, while forbidden and trickCards
		// are copied into orig's own arrays. Players get only hand and points; dealer,
		// stockHolder, wys and all other fields of orig stay as they are.
		orig.bids = bids;
		orig.variant = variant;
		orig.contract = contract;
		orig.rankValues = rankValues;
		orig.rankOrder = rankOrder;

		orig.geschoben = geschoben;
		orig.trumpSuit = trumpSuit;
		orig.trumpMask = trumpMask;

		orig.cardsPlayed = cardsPlayed;

		System.arraycopy(this.forbidden, 0, orig.forbidden, 0, 4);

		orig.leadCard = leadCard;
		orig.bestCard = bestCard;
		orig.leader = leader;
		System.arraycopy(this.trickCards, 0, orig.trickCards, 0, 4);
		orig.turn = turn;

		orig.roundWinners = roundWinners;
		orig.trumpfNachSchieben = trumpfNachSchieben;
		orig.trumpfVorhand = trumpfVorhand;

		for (int i = 0; i < 4; i++) {
			final Player p = this.players[i];
			final Player q = orig.players[i];
			q.hand = p.hand;
			q.points = p.points;
		}
	}

	/**
	 * Shuffle the cards between the other three players, pair by pair.
	 * <p/>
	 * Cards known to be forbidden for a player and the cards of the given seat are respected.
	 *
	 */
	public final void redistribute(final int seat) {
		// Seats wrap via & 3 in splitCards. Each pair of the other three seats is reshuffled in
		// turn, so cards can move between any two of them.
		splitCards(seat, seat + 1, seat + 2);
		splitCards(seat, seat + 1, seat + 3);
		splitCards(seat, seat + 2, seat + 3);
	}

	private void splitCards(final int seat, final int seatA, final int seatB) {
		final int seatA1 = seatA & 3;
		final int seatB1 = seatB & 3;
		// Each seat keeps its card count; only which cards it holds changes.
		final long pooled = players[seatA1].hand | players[seatB1].hand;
		int numDstA = BitCounter.countBits36(players[seatA1].hand);
		int numDstB = BitCounter.countBits36(players[seatB1].hand);
		final long forbiddenA = forbidden[seatA1] | players[seat].hand;
		final long forbiddenB = forbidden[seatB1] | players[seat].hand;
		// cards that only A, resp. only B may hold
		long dstA = (pooled & ~forbiddenA & forbiddenB);
		long dstB = (pooled & forbiddenA & ~forbiddenB);

		// numDstA and numDstB now count the places left after the forced cards.
		numDstA -= BitCounter.countBits36(dstA);
		numDstB -= BitCounter.countBits36(dstB);

		// random bits deciding where each of the remaining cards goes
		int state = random.nextBits();

		// the cards that both players may hold
		long mask = ~(dstA | dstB) & pooled;

		// Uses one random bit per card, lowest card first; 18 bits cover two 9-card hands. Once
		// one side is full, the rest go to the other.
		for (;;) {
			if (numDstA == 0) {
				dstB |= mask;
				break;
			}
			if (numDstB == 0) {
				dstA |= mask;
				break;
			}
			final long bit = mask & -mask;
			mask &= ~bit;
			if (0 == (state & 1)) {
				numDstA--;
				dstA |= bit;
			} else {
				numDstB--;
				dstB |= bit;
			}
			state >>= 1;
		}

		players[seatA1].hand = dstA;
		players[seatB1].hand = dstB;
	}

	/** marks the cards in the given mask as not held by any player other than the given seat */
	public final void forbidCards(final int seat, long mask) {
		// Other seats get the mask's card bits added to forbidden. The given seat's entry is
		// untouched.
		mask = ~mask;
		for (int i = 0; i < 4; i++) {
			if (i != seat) {
				forbidden[i] |= 0xfffffffffL ^ mask;
			}
		}
	}

}
