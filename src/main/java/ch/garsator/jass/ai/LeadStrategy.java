package ch.garsator.jass.ai;

/**
 * Stich vorbereiten (erster Spieler im Stich)
 */
final  class LeadStrategy {
    static long choose(Player player, long my) {
        Game game = player.game;
        long trump = 0;
        if (game.trumpSuit != null) {
            trump = game.trumpSuit.mask;
        }

        // && binds tighter than ||. On the first lead of a trump game the choice narrows to
        // trumps, unless there are none or they equal game.trumpMask in the case below.
        if (game.cardsPlayed == 0 && trump != 0 &&
                (game.geschoben && game.trumpfNachSchieben > 0 || !game.geschoben && game.trumpfVorhand > 0)) {
            long myTrumps = my & trump;
            if (myTrumps == 0 || (myTrumps == game.trumpMask && (game.geschoben && game.trumpfNachSchieben == 2 || !game.geschoben && game.trumpfVorhand > 0))) {
                // Nüt machen;
            } else {
                my = my & trump;
            }
        }

        // weed me out..
        if (trump != 0) {
            long myTrump = my & trump;
            // Only when the hand mixes trumps and other cards: if no opponent can still hold a
            // trump, the trumps are held back.
            if (myTrump > 0 && my != myTrump) {
                long opponentTrumps = player.opponentsUnplayed() & trump;
                if (opponentTrumps == 0) {
                    // Gegenspieler haben keinen Trumpf mehr --> Kann man "weed Me out" spielen?
                    my &= trump ^ 0xfffffffffL;
                }
            }

        }

        // Böcke suchen
        long better = 0;
        // A negative lastWinner skips the search for sure winners.
        if (game.lastWinner >= 0) {
            if (trump != 0) {

                long opponentCards = player.opponentsUnplayed();

                long trumpFromOpponents = game.trumpSuit.mask & opponentCards;

                // Permuted masks compare in trump order, so the larger int holds the higher trump.
                int bestMyTrump = Card.permuteTable[(int) ((my >> (game.trumpSuit.ordinal() * 9)) & 0x1ff)];
                int bestOpponentTrump = Card.permuteTable[(int) ((trumpFromOpponents >> (game.trumpSuit.ordinal() * 9)) & 0x1ff)];

                // Hammer mit Trumpf, wenn ich den besten habe
                if (bestMyTrump > bestOpponentTrump) {
                    // Only my single highest trump is offered.
                    bestMyTrump = Integer.highestOneBit(bestMyTrump);
                    better |= (long) Card.unpermuteTable[bestMyTrump] << (game.trumpSuit.ordinal() * 9);
                }

                // Gegner ohne Trumpf: höchste Karten der übrigen Farben
                if (trumpFromOpponents == 0) {
                    better |= highestCards(player, (game.trumpSuit.mask ^ 0xfffffffffL) & my);
                }

            } else {
                boolean even = (((game.cardsPlayed / 4) & 0x1) == 0);
                Mode mode = game.contract.mode;
                // Slalom alternates by trick parity, as in canWinTrick.
                boolean oben = mode == Mode.Obenabe || mode == Mode.SlalomObe & even || mode == Mode.SlalomUnde & !even;
                boolean unde = mode == Mode.Undeufe || mode == Mode.SlalomUnde & even || mode == Mode.SlalomObe & !even;
                if (oben) {
                    // Höchste Karten, die von den Gegnern nicht übertroffen werden
                    better = highestCards(player, my);
                }
                if (unde) {
                    long unplayedOpponents = player.opponentsUnplayed();
                    for (int i = 0; i < 4; i++) {
                        int shift = i * 9;
                        long toMine = my >> shift & 0x1ff;
                        long toRest = unplayedOpponents >> shift & 0x1ff;
                        long mineLowest = Long.lowestOneBit(toMine);
                        long restLowest = Long.lowestOneBit(toRest);
                        // A suit the opponents can't hold gives restLowest 0; my lowest card of it
                        // is then sure too.
                        if (mineLowest < restLowest || restLowest == 0) {
                            better |= mineLowest << shift;
                        }
                    }
                }
            }
        }

        if (better != 0) {
            if (game.verbose) System.out.println("\nGefundene Böcke:" + Card.joinLabels(better, " "));
            // With no sure winner found, the choice stays as it was.
            my = better;
        }
        return my;
    }

    private static long highestCards(Player player, long myCards) {
        long opponentCards = player.opponentsUnplayed();
        long sureCards = 0;
        for (int i = 0; i < 4; i++) {
            int shift = i * 9;
            long toMine = myCards >> shift & 0x1ff;
            long toRest = opponentCards >> shift & 0x1ff;
            long mineHighest = Long.highestOneBit(toMine);

            // The two masks share no bits, so this holds when my highest card of the suit is above
            // theirs, and also when they hold none of it.
            if (toMine > toRest) {
                sureCards |= mineHighest << shift;
            }
        }
        return sureCards;
    }
}
