package ch.garsator.jass.ai;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Ein Spieler.
 */
public class Player {
	public static short[] scoreTable = null; // Für Schieben
	/**
	 * Sum of the sample standard deviations over all evaluateMoves runs; divide by evaluationCount
	 * for the mean spread.
	 */
	public static double totalSpread = 0;
	public static long evaluationCount = 0;
	/**
	 * A set bit means the card is in this hand: addCard adds a card, and chooseCard removes the one
	 * it returns.
	 */
	public long hand = 0;
	public int points = 0;

	long[] history = new long[4];

	final Game game;
	public final int seat;

	static {
		// Read into a local array and published only at the end, so a short or failed read never
		// leaves a half-filled table. Entry mode.ordinal() + i * 8 belongs to row i, so 8 * 5000 *
		// 4 shorts give 20000 rows.
		short[] scoreTable = new short[8 * 5000 * 4];
		try {
			InputStream is = Player.class
					.getResourceAsStream("ew.bin");
			DataInputStream in = new DataInputStream(new BufferedInputStream(is));
			for (int i = 0; i < scoreTable.length; i++) {
				scoreTable[i] = in.readShort();
			}
			in.close();
			Player.scoreTable = scoreTable;
		} catch (IOException ex) {
			// A read error or too short a file fails class initialization, and Player can't be
			// used.
			throw new RuntimeException(ex);
		}
	}

	public Player(Game game, int seat) {
		this.game = game;
		this.seat = seat;
		reset();
	}

	/**
	 * Zurücksetzen
	 */
	final void reset() {
		hand = 0;
		points = 0;
	}

	/**
	 * Gibt eine 36 Bit Maske der noch nicht gespielten Karten von Spieler seat+deltaSeat zurück
	 */
	final long unplayedBySeat(int deltaSeat) {
		// & 3 wraps seat + deltaSeat into 0..3. The XOR with 36 ones complements within the card
		// bits, so every input mask must stay inside them.
		long maskPlayed = game.forbidden[(seat + deltaSeat) & 3] | hand;
		return (maskPlayed ^ 0xfffffffffL);
	}

	/**
	 * Gibt eine 36 Bit Maske der noch nicht gespielten Karten der beiden Gegner zurück
	 */
	final long opponentsUnplayed() {
		// & binds tighter than |. The result is the cards that at least one opponent may still
		// hold and that aren't in this hand.
		long maskPlayed = game.forbidden[(seat + 1) & 3] & game.forbidden[(seat + 3) & 3] | hand;
		return (maskPlayed ^ 0xfffffffffL);
	}

	/**
	 * Nimmt die Karte in die Hand auf
	 */
	public final void addCard(Card card) {
		hand |= card.bit;
	}

	/**
	 * Gibt die Karten zurück, die nach den Regeln (Farbe angeben, nicht untertrumpfen) gespielt werden dürfen
	 */
	public final long availableCards() {
		// Starts from the whole hand; any rule that would leave nothing falls back to the whole
		// hand at the end.
		long allowed = hand;
		Card lead = game.leadCard;
		if (lead != null) {
			Suit trump = game.trumpSuit;
			if (lead.suit == trump) {
				allowed &= trump.mask;
			} else {
				allowed &= lead.suit.mask;
				if (allowed == 0L) {
					// Void in the led suit: any card may be played.
					allowed = hand;
				} else if (trump != null) {
					// Trumps may always be added to the cards of the led suit.
					allowed |= hand & trump.mask;
				}
				Card best = game.bestCard;
				// Applies only while the best card so far is a trump and the hand still holds a
				// non-trump.
				if (best.suit == trump && ((trump.mask ^ 0xfffffffffL) & hand) != 0L) {
					// Precedence: the shift happens before the XOR, so this clears best.rank.beatMask
					// moved into the best card's suit.
					allowed &= best.rank.beatMask << best.suit.ordinal() * 9 ^ 0xfffffffffL;
				}
			}
			if (allowed == game.trumpMask) {
				allowed = hand;
			}
		}
		return allowed == 0L ? hand : allowed;
	}

	/**
	 * Wählt die zu spielende Karte und entfernt sie aus der Hand.
	 */
	public final Card chooseCard() {
		Card result;
		long myCards = availableCards();
		if (BitCounter.countBits36(myCards) > 1) {
			myCards = filterCards(myCards);
		}
		// Any positive depth picks one allowed card at random and skips the simulation.
		if (game.depth > 0 || seat == 1111 || seat == 3333) {
			// Alternative Strategie: Zufällig  stur Ausspielen
			myCards = BitCounter.pickRandomBits(myCards);
			result = Card.byBitIndex(myCards);
			removeCard(result);
			return result;
		}
		int howMany = BitCounter.countBits36(myCards);

		if (howMany == 1) {
			result = Card.byBitIndex(myCards);
			removeCard(result);
			return result;
		}
		// Keeps total playouts near playouts * 6 whatever the hand size, since every round
		// simulates each remaining card playoutsPerCard times. Example: 4 cards and 1000 playouts
		// give playoutsPerCard = 6000 / 9 = 666, about 5994 playouts.
		int playoutsPerCard = 0;
		for (int i = howMany; i >= 2; i--) playoutsPerCard += i;
		playoutsPerCard = game.playouts * 6 / playoutsPerCard;
		if (playoutsPerCard < 3) playoutsPerCard = 3;

		ArrayList cards = bitsToCards(myCards); // Karten als Objekte
		int[] scores = new int[36]; // Indiziert mit Card.index
		// Each round adds to the same scores, so a card is judged by its running total, and the
		// lowest is dropped until one is left.
		for (; ; ) {
			if (cards.size() <= 1) break;
			simulate(cards, scores, 2, playoutsPerCard);
			int lowestPoint = Integer.MAX_VALUE;
			int worstCard = 0;
			for (int i = 0; i < cards.size(); i++) {
				int point = scores[((Card) cards.get(i)).index];
				if (point < lowestPoint) {
					lowestPoint = point;
					worstCard = i;
				}
			}
			cards.remove(worstCard);
		}
		myCards = ((Card) cards.get(0)).bit;

		result = Card.byBitIndex(myCards);
		removeCard(result);
		return result;
	}

	protected long filterCards(long availableCards) {
		return availableCards;
	}

	/**
	 * Löse 36Bit Maske auf
	 */
	private static ArrayList bitsToCards(long toAdd) {
		ArrayList cards = new ArrayList(9);
		// > 0 works because masks keep to 36 bits and the sign bit is never set; an empty mask
		// gives an empty list.
		while (toAdd > 0) {
			long bit = Long.lowestOneBit(toAdd);
			toAdd &= 0xfffffffffL ^ bit;

			Card card = Card.byBitIndex(bit);
			cards.add(card);
		}
		return cards;
	}

	/**
	 * Bewertet die Karten durch Simulation
	 */
	public final HashMap scoreCards(long myCards, int iterativeWeight) {
		ArrayList cards = bitsToCards(myCards); // Karten als Objekte
		int[] scores = new int[36]; // Indiziert mit Card.index
		// A fixed 500 playouts per card, unlike chooseCard.
		simulate(cards, scores, iterativeWeight, 500);

		HashMap scoresMap = new HashMap();
		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.get(i);
			scoresMap.put(card, Integer.valueOf(scores[card.index]));
		}
		return scoresMap;
	}

	private void simulate(ArrayList cards, int[] scores,
						  int iterativeWeight, int howOften) {
		long originalHand = hand;
		Game local = new Game(game.depth + 1, 0);

		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.get(i);
			// The candidate is taken out of the hand for its playouts, and the hand is restored
			// after each card.
			removeCard(card);

			int point = scores[card.index];
			for (int j = 0; j < howOften; j++) {
				game.copyTo(local);
				local.lastWinner = seat;
				local.playCard(card);
				local.redistribute(seat);
				local.playOut();
				// Positive means this seat's team is ahead of the team at seat + 1.
				int score = local.teamScore(seat) - local.teamScore(seat + 1);
				// Mask 0x5 covers bits 0 and 2, mask 0xa bits 1 and 3. If either pair has no bit
				// set in roundWinners, the score is scaled by iterativeWeight.
				if ((local.roundWinners & 0x5) == 0 ||
						(local.roundWinners & 0xa) == 0) {
					score *= iterativeWeight;
				}
				point += score;
			}
			scores[card.index] = point;
			hand = originalHand;
		}
	}

	public final void removeCard(Card card) {
		hand &= card.bit ^ 0xfffffffffL;
	}

	/**
	 * Wählt einen Contract aus der Liste; null heisst schieben
	 */
	public final Contract pickMove(boolean canReject) {
		if (game.verbose) System.out.print("Spieler#" + seat + ": ");

		// With a single contract there is nothing to compare, and canReject is ignored.
		if (game.bids.size() == 1) {
			Contract contract = (Contract) game.bids.get(0);
			if (game.verbose) System.out.print(contract + ":solo ");
			return contract;
		}

		double scores[] = evaluateMoves();
		double bestScore = scores[0];
		int bestScoreIndex = 0;
		for (int i = 1; i < scores.length; i++) {
			if (scores[i] > bestScore) {
				bestScore = scores[i];
				bestScoreIndex = i;
			}
		}
		if (canReject) {
			// For each of the 20000 rows, the best value any offered contract reaches there,
			// scaled by contract.value.
			short[] currentScores = new short[scoreTable.length / 8];
			for (int i = 0; i < currentScores.length; i++) {
				short best = Short.MIN_VALUE;
				for (int j = 0; j < game.bids.size(); j++) {
					Contract contract = (Contract) game.bids.get(j);
					short score = scoreTable[contract.mode.ordinal() + i * 8];

					short scoreHere = (short) (score * contract.value);
					if (scoreHere > best) {
						best = scoreHere;
					}
				}
				currentScores[i] = best;
			}
			Arrays.sort(currentScores);

			// The 40th percentile, divided by 10: with 20000 rows the index is 19999 * 40 / 100 =
			// 7999.
			double threshold = currentScores[((currentScores.length - 1) * 40 / 100)] / 10.0;

			// null means pushing; game.ratio is set only when a contract is taken.
			if (bestScore < threshold) {
				if (game.verbose) System.out.println(" geschoben.... ");
				return null;
			}

		}
		game.ratio = bestScore;
		return (Contract) game.bids.get(bestScoreIndex);
	}

	/**
	 * Bewertet jeden möglichen Contract durch Simulation
	 */
	double[] evaluateMoves() {
		double[] scores = new double[game.bids.size()];

		for (int j = 0; j < scores.length; j++) {
			Contract contract = (Contract) game.bids.get(j);
			Game init = new Game(0, 0);

			game.copyTo(init);
			init.startContract(contract);

			Game local = new Game(game.depth + 1, 0);

			int n = game.playouts;
			long sum = 0;
			long square = 0;
			for (int i = 0; i < n; i++) {
				init.copyTo(local);
				local.lastWinner = seat;
				local.redistribute(seat);
				local.playOut();

				int score = local.teamScore(seat) - local.teamScore(seat + 1);
				sum += score;
				square += score * score;
			}
			// Sample standard deviation of the n playouts. n must be at least 2, or the divisor n
			// - 1 is zero.
			totalSpread += Math.sqrt((square - sum * sum / (double) n) / (n - 1));
			evaluationCount++;
			double average = sum / (double) n;
			// Slalom contracts lose contract.value * 50 and Obenabe or Undeufe contract.value * 25
			// before comparison.
			if (contract.mode == Mode.SlalomObe || contract.mode == Mode.SlalomUnde) {
				average -= contract.value * 50;
			} else if (contract.mode == Mode.Obenabe || contract.mode == Mode.Undeufe) {
				average -= contract.value * 25;
			}
			scores[j] = average;
			if (game.verbose) System.out.format("%10s:%4d ", contract, (int) scores[j]);
		}
		return scores;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Spieler#").append(seat).append(": [");
		long mask = 1L;
		for (int i = 0; i < 36; i++) {
			Card card = Card.byIndex(i);
			if (i % 9 == 0) {
				Suit suit = card.suit;
				result.append(" ").append(suit.toString()).append(" ");
			}
			boolean held = (hand & mask) != 0;
			String label = card.rank.shortName;
			if (held) {
				result.append(label);
			} else {
				// Cards not held print as dots of the label's length, so labels may be at most two
				// characters long.
				result.append("..", 0, label.length());
			}
			mask <<= 1;
		}
		result.append("]");
		return result.toString();
	}

	final void addPoints(int points) {
		this.points += points;
	}
}
