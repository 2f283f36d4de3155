package ch.garsator.jass.ai;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Jass card.
 * <p/>
 * There are 36 cards in a Jass game, belonging to a <code>Suit</code> and a <code>Rank</code>. Constants are provided for
 * every card in the Jass game. Also, for every card in the Jass deck, its Point value in the different game modes is
 * calculated.
 * 
 * @see Suit
 * @see Rank
 */
public final class Card {

	/**
	 * the cards, ordered by index, for quick lookup by {@link #byIndex(int) <code>Card.byIndex(i)</code>}
	 */
	static final Card cards[] = new Card[36];

	/**
	 * a map, to find any Card by it's label
	 * 
	 * @see #byLabel(String)
	 */
	static final HashMap cardsByLabel = new HashMap();

	/**
	 * a set of lookup tables with the Point values of the 36 cards for each {@link Mode}
	 */
	public static final HashMap pointsByMode = new HashMap();

	/**
	 * a set of lookup tables with the rank order of the 36 cards, keyed by the trump suit of a {@link Mode} (null for
	 * modes without trump suit)
	 */
	static final HashMap rankOrderBySuit = new HashMap();

	/** The <code>Suit</code> of the card */
	public final Suit suit;

	/** The <code>Rank</code> of the card */
	public final Rank rank;

	/** A unique number for every card. */
	public final int index;

	/** The long bit with a single bit set for this card (<code>bit == 1L << index</code>) */
	public final long bit;

	/** A unique name for every card consisting of <code>Suit</code> and <code>Rank</code>. */
	public final String code;

	/** The user-readable name of the Card */
	public final String label;

	/**
	 * Maps a 9-bit rank mask, ordered by rank ordinal, to a mask ordered by the trump strength of the ranks.
	 */
	static final int permuteTable[] = new int[1 << 9];

	/** the reverse lookup table of {@link #permuteTable} */
	static final int unpermuteTable[] = new int[1 << 9];

	static {
		// Suit-major order: index = suit * 9 + rank ordinal, so the _A of Kreuz is 3 * 9 + 8 = 35.
		for (final Suit suit : Suit.all) {
			for (final Rank rank : Rank.values()) {
				final Card card = new Card(suit, rank);
				cards[card.index] = card;
				cardsByLabel.put(card.label, card);
			}
		}
		for (final Mode mode : Mode.values()) {
			final byte[] scoreTable = new byte[36];
			final byte[] rankTable = new byte[36];
			pointsByMode.put(mode, scoreTable);
			// The four modes without trump all store under key null. Their tables are equal, since
			// no card matches a null suit.
			rankOrderBySuit.put(mode.suit, rankTable);
			// Undeufe and SlalomUnde give the 6 the ace's 11 points.
			final boolean unde = mode == Mode.Undeufe || mode == Mode.SlalomUnde;
			for (final Card card : cards) {
				int score = 0;
				switch (card.rank) {
				case _6:
					score = unde ? 11 : 0;
					break;
				case _10:
					score = 10;
					break;
				case _B:
					score = 2;
					break;
				case _D:
					score = 3;
					break;
				case _K:
					score = 4;
					break;
				case _A:
					score = unde ? 0 : 11;
					break;
				default:
				}
				if (mode.suit == null) {
					if (card.rank == Rank._8) {
						score = 8; // the 8 is worth 8 points in modes without trump suit
					}
				} else if (mode.suit == card.suit) {
					if (card.rank == Rank._B) {
						score = 20;
					}
					if (card.rank == Rank._9) {
						score = 14;
					}
				}
				// Every mode totals 152 points: 62 for the trump suit plus three times 30, or four
				// times 38 without trump.
				scoreTable[card.index] = (byte) score;
				// Trump cards take their strength, other cards their rank ordinal. playCard
				// compares orders only within one suit, so the two scales never meet.
				if (card.suit == mode.suit) {
					rankTable[card.index] = card.rank.strength;
				} else {
					rankTable[card.index] = (byte) card.rank.ordinal();
				}
			}
		}

		// init the permute lookup tables
		for (int i = 0; i < 1 << 9; i++) {
			// Moves each rank's bit to the position of its strength, e.g. _B from bit 5 to bit 8
			// and _9 from bit 3 to bit 7. Being a bijection of 9 bits, it is inverted exactly by
			// unpermuteTable.
			final int permuted = (i & 0x007) | ((i & 0x008) << 4) | ((i & 0x020) << 3) | ((i & 0x1c0) >> 2) | ((i & 0x010) >> 1);
			permuteTable[i] = permuted;
			unpermuteTable[permuted] = i;
		}
	}

	/**
	 * get a Card from it's index number (0..35)
	 * 
	 * @param index
	 * @return a card with this index
	 */
	public final static Card byIndex(final int index) {
		return cards[index];
	}

	public final static Card byBitIndex(final long bit) {
		// Uses the lowest set bit. A zero mask gives 64 and throws ArrayIndexOutOfBoundsException.
		final int index = Long.numberOfTrailingZeros(bit);
		return cards[index];
	}

	public final static Card of(final Suit suit, final Rank rank) {
		final int index = suit.ordinal() * 9 + rank.ordinal();
		return cards[index];
	}

	public static Card byLabel(final String label) {
		// Returns null for an unknown label.
		return (Card) cardsByLabel.get(label);
	}

	private Card(final Suit suit, final Rank rank) {
		this.suit = suit;
		this.rank = rank;
		this.index = suit.ordinal() * 9 + rank.ordinal();
		this.bit = 1L << index;
		this.code = suit.toString() + rank.toString();
		// e.g. "EZ" for the 10 of Ecke. Suit initials differ, so labels are unique.
		this.label = "" + suit.initial + rank.symbol;
	}

	@Override
	public final String toString() {
		return label;
	}

	@Override
	public final boolean equals(final Object obj) {
		return obj instanceof Card && index == ((Card) obj).index;
	}

	@Override
	public final int hashCode() {
		return index;
	}

	/**
	 * The separator precedes every label, the first included. Cards come in index order, and an
	 * empty mask gives "".
	 */
	public static String joinLabels(long mask, final String separator) {
		final StringBuilder sb = new StringBuilder(100);
		while (mask != 0) {
			final long lowBit = Long.lowestOneBit(mask);
			// Also drops any bits above 35.
			mask &= 0xfffffffffL ^ lowBit;
			final int index = Long.numberOfTrailingZeros(lowBit);
			final Card card = cards[index];
			sb.append(separator).append(card.label);
		}
		return sb.toString();
	}

	public static ArrayList toCardList(long mask) {
		final ArrayList list = new ArrayList();
		while (mask != 0) {
			final long lowBit = Long.lowestOneBit(mask);
			mask &= 0xfffffffffL ^ lowBit;
			final int index = Long.numberOfTrailingZeros(lowBit);
			list.add(cards[index]);
		}
		return list;
	}

}
