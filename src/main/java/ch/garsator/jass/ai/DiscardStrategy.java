package ch.garsator.jass.ai;

/**
 * Zweiter Spieler im Stich
 */
public final class DiscardStrategy extends CardRules {
    public static long choose( Player player, long my) {
        Game game = player.game;
        // Seats of the same parity score together, so seat + 2 is the partner; only if neither can
        // win is the cheapest card kept.
        long trick = my | player.unplayedBySeat(2);
        if (!canWinTrick(game, trick)) {
            my = limitCards(game, my);
            if (BitCounter.countBits36(my) != 1) {
                my = bestCards(player, my, PointOrder.NIEDERSTE_PUNKTE);
            }
        }
        return my;
    }

}
