package ch.garsator.jass.ai;

/**
	 * Letzter Spieler im Stich
	 */
	final class WinningTrickStrategy extends CardRules {
			static long choose( Player player, long myCards) {
				Game game = player.game;
				// The same seat parity as the current leader means the trick goes to our team:
				// keep non-trumps when the lead isn't trump, then the highest-point card of each
				// run.
				if ((game.leader & 1) == (player.seat & 1)) {
			if (game.verbose) System.out.println("Stich gehört schon uns. Möglicht 'schmieren'");
			if (game.trumpSuit != null && !game.leadCard.suit.equals(game.trumpSuit)) {
				long cand = game.trumpSuit.mask ^ 0xfffffffffL;
				cand = cand & myCards;
				if (cand > 0) {
					myCards = cand;
				}
			}
			myCards = bestCards(player, myCards, PointOrder.HÖCHSTE_PUNKTE);
		} else {
					if (canWinTrick(game, myCards)) {
				if (game.verbose) System.out.println("Stich gewinnbar. Keine Vorauswahl");
			} else {
				if (game.verbose) System.out.println("Stich nicht mehr gewinnbar --> Möglichst billg verwerfen");
				myCards = limitCards(game, myCards);
				if (BitCounter.countBits36(myCards) != 1) {
					myCards = bestCards(player, myCards, PointOrder.NIEDERSTE_PUNKTE);
				}
			}

		}
		return myCards;
	}
}
