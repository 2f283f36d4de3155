/*
 * Sorts Wys values strongest first: each deciding step returns -1 when the first argument wins, so
 * an ascending sort puts the best Wys at the front, and the constructor's Mode sets the rank
 * direction and the trump step.
 */
package ch.garsator.jass.ai;

import java.util.Comparator;

/**
 * Orders by points, then by number of cards, then by rank (reversed in Undeufe modes),
 * then trump first.
 */
public final class CardComparator implements Comparator {
    private final Mode mode;

    @Override public final int compare(Object o1, Object o2) {
        return compareCards((Wys) o1, (Wys) o2);
    }

    public CardComparator(Mode mode) {
        this.mode = mode;
    }

    public final int compareCards(final Wys c1, final Wys c2) {
        if (c1.points > c2.points) return -1;
        if (c1.points < c2.points) return +1;
        int len1 = BitCounter.countBits36(c1.cardBits);
        int len2 = BitCounter.countBits36(c2.cardBits);
        if (len1 > len2) return -1;
        if (len1 < len2) return +1;

        int rank1 = c1.rank.ordinal();
        int rank2 = c2.rank.ordinal();

        boolean isReverseMode = mode == Mode.Undeufe || mode == Mode.SlalomUnde;
        // In Undeufe and SlalomUnde the sign flips, so the lower rank ordinal wins: ordinals 2 and
        // 5 give -1 instead of +1.
        int rankDiffSign = isReverseMode ? -1 : +1;
        if (rank1 > rank2) return -rankDiffSign;
        if (rank1 < rank2) return +rankDiffSign;

        // Modes without a suit skip the trump step and fall through to 0.
        if (mode.suit != null) {
            long trump = mode.suit.mask;
            boolean isTrump1 = (c1.cardBits & trump) > 0;
            boolean isTrump2 = (trump & c2.cardBits) > 0;
            if (isTrump1 && !isTrump2) return -1;
            if (!isTrump1 && isTrump2) return +1;
        }

        // equal otherwise
        return 0;
    }
}
