/*
 * Precomputes at class load every bonus that a 9-bit rank mask can hold, either four of a kind or
 * a run in one suit, so that inHand answers for a 36-bit hand of four 9-bit suit fields by table
 * lookups alone. The static block builds the tables through of and addSequences while cache keeps
 * one instance per bit pattern, and shiftToSuit moves the suit-0 runs into the other suits. inHand
 * takes four-of-a-kinds from cardsByMask and runs from either the full or the traditional table,
 * then sorts them with the mode's CardComparator.
 */
package ch.garsator.jass.ai;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A bonus combination, either a four-of-a-kind or a sequence in one suit, with its points and the
 * cards it uses. One instance is shared per cardBits value.
 */
public final class Wys {
    public final int points;
    public final long cardBits; // 9 bits per suit
    public final Rank rank; // rank of the highest card


    /**
     * Maps a Long of cardBits to its single Wys, so equal bonuses are the same object; the long
     * keys are autoboxed.
     */
    private static HashMap cache = new HashMap();

    /**
     * Returns the instance already stored for these bits, so a later points argument is ignored.
     * cache is set to null once the tables are built, so this may only be called during class
     * initialization.
     */
    private static Wys of(int points, long cardBits) {
        Wys card = (Wys) cache.get(cardBits);
        if (card == null) {
            card = new Wys(points, cardBits);
            cache.put(cardBits, card);
        }
        return card;
    }

    private Wys(int points, long cardBits) {
        this.points = points;
        this.cardBits = cardBits;
        // Position of the highest set bit, which for a sequence is its top card.
        this.rank = Card.byIndex(Long.numberOfTrailingZeros(Long.highestOneBit(cardBits))).rank;
    }

    @Override public final String toString() {
        String cardsString = Card.joinLabels(cardBits, " ");
        return String.format("%d Punkte:%s", points, cardsString);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Karten by suit & rank

    private static final Wys[] EMPTY = new Wys[0];
    /**
     * Indexed by a 9-bit mask whose bit i means rank i is held in all four suits; each entry is
     * the list of those four-of-a-kinds, or EMPTY for none or for three and more.
     */
    private static final Wys[][] cardsByMask = new Wys[512][];
    /**
     * Indexed [rank mask of one suit][suit ordinal]: the runs that mask forms, already shifted
     * into that suit's bits. Every cell is filled, with EMPTY at least, so lookups need no null
     * check.
     */
    private static final Wys[][][] cardsByColor = new Wys[512][4][];
    private static final Wys[][][] traditionalCardsByColor = new Wys[512][4][];

    static {
        Wys[] singles = new Wys[9];

        for (Rank rank : Rank.values()) {
            int ort = rank.ordinal();
            int points = 100;
            if (rank == Rank._B) points = 200;
            else if (rank == Rank._9) points = 150;

            // Same rank in all four suits, at bits ort, ort+9, ort+18 and ort+27. For ort 0 that
            // is bits 0, 9, 18 and 27.
            long pos = 1L << ort;
            long cardBits = (pos | (pos << 18));
            cardBits |= (cardBits << 9);

            singles[ort] = of(points, cardBits);
        }

        ArrayList tmpCards = new ArrayList(9);
        // Every 9-bit rank mask gets its four-of-a-kind list and its sequences per suit here, so
        // inHand only does lookups.
        for (int mask = 0; mask < 0x200; mask++) {
            tmpCards.clear();
            long pos = 1L;
            for (int ort = 0; ort < 9; ort++) {
                if ((mask & pos) == pos) {
                    Wys card = singles[ort];
                    tmpCards.add(card);
                }
                pos <<= 1;
            }
            if (tmpCards.size() >= 3) tmpCards.clear(); // three or more four-of-a-kinds are not listed
            // Masks with no entries share EMPTY instead of a new zero-length array. Example: mask
            // 0x003 (ranks 0 and 1) keeps two entries, while 0x007 keeps none because of the line
            // above.
            cardsByMask[mask] = tmpCards.size() == 0 ? EMPTY : (Wys[]) tmpCards.toArray(new Wys[tmpCards.size()]);

            // longest sequences first, so their cards are not reused by shorter ones
            tmpCards.clear();
            long cardBits = mask;
            // Example for mask 0x0EE (bits 1-3 and 5-7): the 9- to 4-card windows find nothing,
            // and the 3-card window takes 0x0E0 and then 0x00E, 20 points each. For 0x1FF the
            // 9-card window takes everything for 300 points.
            cardBits = addSequences(9, cardBits, 300, tmpCards);
            cardBits = addSequences(8, cardBits, 250, tmpCards);
            cardBits = addSequences(7, cardBits, 200, tmpCards);
            cardBits = addSequences(6, cardBits, 150, tmpCards);
            cardBits = addSequences(5, cardBits, 100, tmpCards);
            cardBits = addSequences(4, cardBits, 50, tmpCards);
            cardBits = addSequences(3, cardBits, 20, tmpCards);

            // shiftToSuit goes through of for each shifted pattern, so this must still run before
            // cache is cleared below.
            for (Suit suit : Suit.all) cardsByColor[mask][suit.ordinal()] = shiftToSuit(tmpCards, suit);

            // Traditional rules count sequences of at most five cards (100 points). A longer run
            // yields five cards plus whatever is left.
            tmpCards.clear();
            cardBits = mask;
            // Example for mask 0x1FF: the 5-card window takes 0x1F0 for 100, then the 4-card
            // window finds 0x00F for 50 and nothing is left, where the full table holds a single
            // 300.
            cardBits = addSequences(5, cardBits, 100, tmpCards);
            cardBits = addSequences(4, cardBits, 50, tmpCards);
            cardBits = addSequences(3, cardBits, 20, tmpCards);

            for (Suit suit : Suit.all) traditionalCardsByColor[mask][suit.ordinal()] = shiftToSuit(tmpCards, suit);
        }
        cache = null;
    }

    /**
     * Slides a window of length bits from bit 8 downward and takes every window fully present in
     * cardBits. Its bits are removed, so shorter lengths cannot reuse them. Length 3 starts at
     * 0x1C0. Returns the bits left over.
     */
    private static long addSequences(int length, long cardBits, int points, ArrayList tmpCards) {
        // 256 is bit 8; each pass ORs in the next lower bit, giving length contiguous bits from
        // bit 8 down.
        long mask = 256;
        for (int i = 1; i < length; i++) mask |= (mask >> 1);
        // Stops once the window has shifted past bit 0 and lost a bit.
        while (BitCounter.countBits18(mask) == length) {
            if ((cardBits & mask) == mask) {
                tmpCards.add(Wys.of(points, mask));
                // Subtracting equals clearing here, because every bit of mask is known to be set
                // in cardBits.
                cardBits -= mask;
            }
            mask >>= 1;
        }
        return cardBits;
    }

    /**
     * The tables are built in suit 0; this moves each combination into the 9-bit field of the
     * given suit.
     */
    private static Wys[] shiftToSuit(ArrayList cards, Suit suit) {
        // Otherwise the entries come from of, so suit 0 with a shift of 0 gets back the very
        // instances it was given.
        if (cards.size() == 0) return EMPTY;
        Wys[] result = new Wys[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            Wys card = (Wys) cards.get(i);
            result[i] = Wys.of(card.points, card.cardBits << (suit.ordinal() * 9));
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Comparing cards, one comparator per mode.

    public static final HashMap comparators = new HashMap();

    static {
        for (Mode mode : Mode.values()) comparators.put(mode, new CardComparator(mode));
    }

    /**
     * cards must use only bits 0..35, otherwise mask can exceed 511 and index past cardsByMask.
     */
    public static ArrayList inHand(long cards, Mode mode, Ruleset ruleSet) {
        // Example of the four-of-a-kind test below: holding rank 2 in every suit sets bits 2, 11,
        // 20 and 29; the shifts by 9, 18 and 27 line them all up on bit 2, so mask is 0x004.
        ArrayList result = new ArrayList(3);

        // add all four-of-a-kinds to result
        int mask = (int) ((cards >> 9) & cards & (cards >> 18) & (cards >> 27));
        // Bit i of mask is set when rank i is held in all four suits.
        if (mask > 0) for (Wys card : cardsByMask[mask]) {
            // if Traditional, skip the four-of-a-kinds excluded in this mode; the kept ones are removed from the cards left for sequences
            if (ruleSet == Ruleset.TRADITIONELL) {
                boolean isExcluded;

                // With a trump suit, ranks up to _8 are dropped; in Obenabe and SlalomObe ranks up
                // to _7; in Undeufe and SlalomUnde only _7 and _A; every other mode keeps all of
                // them.
                if (mode.suit != null) isExcluded = card.rank.ordinal() <= Rank._8.ordinal();
                else if (mode == Mode.Obenabe || mode == Mode.SlalomObe) isExcluded = card.rank.ordinal() <= Rank._7.ordinal();
                else isExcluded = (mode == Mode.Undeufe || mode == Mode.SlalomUnde) && (card.rank.ordinal() == Rank._7.ordinal() || card.rank.ordinal() == Rank._A.ordinal());

                if (isExcluded) continue;
                // Clears the kept four-of-a-kind from the 36-bit hand. Other rulesets leave it in,
                // so its cards can also form sequences.
                cards &= card.cardBits ^ 0xfffffffffL;
            }
            result.add(card);
        }

        // get reference to card lists for that ruleset
        Wys[][][] cardsBySuit = ruleSet == Ruleset.TRADITIONELL ? traditionalCardsByColor : cardsByColor;

        // add all sequences (7-8-9) keeping their suit shift
        for (int suit = 0; suit < 4; suit++) {
            // The low 9 bits are the current suit; the shift brings the next suit down.
            Wys[] tmpCards = cardsBySuit[(int) (cards & 0x1ff)][suit];
            Collections.addAll(result, tmpCards);
            cards >>= 9;
        }

        // Best combination first.
        if (result.size() > 1) Collections.sort(result, (CardComparator) comparators.get(mode));
        return result;
    }
}
