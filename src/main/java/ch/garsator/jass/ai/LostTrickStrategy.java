package ch.garsator.jass.ai;

/**
 * Dritter Spieler im Stich
 */
final class LostTrickStrategy extends CardRules {
    static long choose( Player player,  long myCards) {
        Game game = player.game;
        // The led card is still the best one in the trick.
        if (game.bestCard.bit == game.leadCard.bit) {
            if (game.trumpSuit != null) {
                if (game.leadCard.suit == game.trumpSuit) {
                    // The next player can't beat the lead, so my trumps above every trump the
                    // others may hold are dropped, highest first, always keeping at least one
                    // card.
                    if (!canWinTrick(game, player.unplayedBySeat(1))) {
                        long othersCards = player.unplayedBySeat(2);
                        othersCards |= player.opponentsUnplayed();
                        int othersTrumps = Card.permuteTable[(int) ((othersCards >> (game.trumpSuit.ordinal() * 9)) & 0x1ff)];
                        int mine = Card.permuteTable[(int) ((myCards >> (game.trumpSuit.ordinal() * 9)) & 0x1ff)];

                        // Höchste Trümpfe nicht verschwenden
                        while (mine > othersTrumps) {
                            int key = Integer.highestOneBit(mine);
                            mine = mine - key;
                            long cand = myCards & (((long) Card.unpermuteTable[key] << (game.trumpSuit.ordinal() * 9)) ^ 0xfffffffffL);
                            if (cand != 0) myCards = cand;
                            else break;
                        }
                    }
                } else {
                    long otherCards = player.unplayedBySeat(1);
                    // The next player has no higher card of the led suit, void included, and no
                    // trump, so trumps are kept back if another card is allowed.
                    if (Long.highestOneBit(game.leadCard.suit.mask & otherCards) < game.leadCard.bit && (game.trumpSuit.mask & otherCards) == 0) {
                        long cand = game.trumpSuit.mask ^ 0xfffffffffL;
                        cand = myCards & cand;
                        if (cand > 0) {
                            myCards = cand;
                        }
                    }
                }
            }
        } else {
            if (canWinTrick(game, myCards)) {
                if (game.verbose)
                    System.out.println("Stich gewinnbar. Keine Vorauswahl");
            } else {
                if (game.verbose)
                    System.out.println("Stich nicht mehr gewinnbar --> Möglichst billg verwerfen");
                // Nothing here can win: discard as cheaply as possible, as in DiscardStrategy.
                myCards = limitCards(game, myCards);
                if (BitCounter.countBits36(myCards) != 1) {
                    myCards = bestCards(player, myCards, PointOrder.NIEDERSTE_PUNKTE);
                }
            }
        }
        return myCards;
    }
}
