package ch.garsator.jass.ai;

/**
 * Eine Zusammenfassung von hilfreichen Funktionen
 */
abstract class CardRules {

	/**
	 * Für jede 9-Bit-Maske einer Farbe alle zusammenhängenden Gruppen von mindestens zwei Karten
	 */
	private static int[][] runGroups = new int[1 << 9][];

	static {
		// Runs are at least two bits long with a gap between, so a 9-bit mask holds at most three;
		// a lone bit takes a slot only until the next gap.
		int[] temp = new int[5]; //Platz für 5 Gruppen, mehr gibts nicht.
		for (int i = 0; i < 1 << 9; i++) {
			int groupSize = 0;
			boolean inGroup = false;
			int groupIndex = 0;
			// j reaches 9, which is always clear below 512, so a run ending at bit 8 still gets
			// closed. Example: 0b011101101 gives {0x0C, 0xE0}, and the lone bit 0 is dropped.
			for (int j = 0; j <= 9; j++) {
				int bit = 1 << j;

				if ((i & bit) > 0) {
					if (!inGroup) {
						temp[groupIndex] = 0;
						inGroup = true;
						groupIndex++;
						groupSize = 0;
					}
					groupSize++;
					temp[groupIndex - 1] |= bit;
				} else {
					if (inGroup && groupSize == 1) {
						groupIndex--;
					}
					inGroup = false;
				}
			}
			int[] real = new int[groupIndex];
			System.arraycopy(temp, 0, real, 0, groupIndex);
			runGroups[i] = real;
		}
	}


	/**
	 * Pro Spielart und 9-Bit-Maske die Karte, die zuerst gewählt wird (höchste bzw. niederste Punkte)
	 */
	private static int[][] rankOrders;
	private static int[][] lowRankOrders;

	static {
		rankOrders = new int[PlayMode.values().length][];
		lowRankOrders = new int[PlayMode.values().length][];
		// Each list is a preference order, and buildRankMask picks the first rank present in a
		// suit mask.
		Rank[] nt =
				new Rank[]{
						Rank._A,
						Rank._10,
						Rank._K,
						Rank._D,
						Rank._B,
						Rank._6,
						Rank._7,
						Rank._8,
						Rank._9,
				};
		Rank[] tr =
				new Rank[]{
						Rank._B,
						Rank._9,
						Rank._A,
						Rank._10,
						Rank._K,
						Rank._D,
						Rank._6,
						Rank._7,
						Rank._8,
				};
		Rank[] oben =
				new Rank[]{
						Rank._A,
						Rank._10,
						Rank._8,
						Rank._K,
						Rank._D,
						Rank._B,
						Rank._6,
						Rank._7,
						Rank._9,
				};
		Rank[] unde =
				new Rank[]{
						Rank._6,
						Rank._10,
						Rank._8,
						Rank._K,
						Rank._D,
						Rank._B,
						Rank._A,
						Rank._9,
						Rank._7,
				};
		Rank[] ntn =
				new Rank[]{
						Rank._6,
						Rank._7,
						Rank._8,
						Rank._9,
						Rank._B,
						Rank._D,
						Rank._K,
						Rank._10,
						Rank._A,
				};
		Rank[] trn =
				new Rank[]{
						Rank._6,
						Rank._7,
						Rank._8,
						Rank._D,
						Rank._K,
						Rank._10,
						Rank._A,
						Rank._9,
						Rank._B,
				};
		Rank[] ober =
				new Rank[]{
						Rank._6,
						Rank._7,
						Rank._9,
						Rank._B,
						Rank._D,
						Rank._K,
						Rank._8,
						Rank._10,
						Rank._A,
				};
		Rank[] unten =
				new Rank[]{
						Rank._A,
						Rank._9,
						Rank._7,
						Rank._B,
						Rank._D,
						Rank._K,
						Rank._8,
						Rank._10,
						Rank._6,
				};
		rankOrders[PlayMode.NORMAL.ordinal()] = buildRankMask(nt);
		rankOrders[PlayMode.TRUMPF.ordinal()] = buildRankMask(tr);
		rankOrders[PlayMode.OBEN.ordinal()] = buildRankMask(oben);
		rankOrders[PlayMode.UNDE.ordinal()] = buildRankMask(unde);
		lowRankOrders[PlayMode.NORMAL.ordinal()] = buildRankMask(ntn);
		lowRankOrders[PlayMode.TRUMPF.ordinal()] = buildRankMask(trn);
		lowRankOrders[PlayMode.OBEN.ordinal()] = buildRankMask(ober);
		lowRankOrders[PlayMode.UNDE.ordinal()] = buildRankMask(unten);
	}


	/**
	 * Bei Trumpf oder Obenabe wird pro Farbe nur die 6, die 7 oder (nur bei Trumpf) die 8 behalten, falls vorhanden
	 */
	protected static long limitCards(Game game, long my) {
		if (game.trumpSuit != null || game.contract.mode == Mode.Obenabe) {
			// left marks the current suit's 9 bits and moves up with suit.
			long left = 0x1ffL;
			for (int suit = 0; suit < 4; suit++) {
				long mask = my >> (suit * 9) & 0x1ff;
				long result = mask;

				// Niederste Karte der Farbe genügt
				if ((1 & mask) > 0) {
					if (game.verbose) System.out.println(("Ich hab die "+Suit.all[suit]+" 6, Wenn, dann spiele ich die"));
					result = 0x1;
				} else if ((2 & mask) > 0) {
					if (game.verbose) System.out.println(("Ich hab die "+Suit.all[suit]+" 7, Wenn, dann spiele ich die"));
					result = 0x2;
				} else if ((4 & mask) > 0 && game.trumpSuit != null) {
					if (game.verbose) System.out.println(("Ich hab die " + Suit.all[suit]+" 8, Wenn, dann spiele ich die"));
					result = 0x4;
				}

				// A suit holding none of bits 0 to 2, or only bit 2 without trump, stays
				// unchanged.
				my = ((my & (left ^ 0xfffffffffL)) | (result << (suit * 9)));
				left <<= 9;
			}
		}
		return my;
	}

	/**
	 * Behält aus jeder Gruppe zusammenhängender Karten nur eine Karte, gewählt nach pointOrder
	 */
	protected static long bestCards(Player player, long myCards, PointOrder pointOrder) {
		Game game = player.game;
		long already = player.hand | player.unplayedBySeat(1) | player.unplayedBySeat(2) | player.unplayedBySeat(3);
		// Complementing the hand and all cards the others may hold leaves the cards already gone.
		already ^= 0xfffffffffL;
		if (game.verbose) System.out.println("\nSchon gespielt:" + Card.joinLabels(already, " "));
		if (game.verbose) System.out.println("Erlaubt:" + Card.joinLabels(myCards, " "));
		// Runs are found over hand plus gone cards, so a gone card bridges a gap: holding bits 3
		// and 5 with bit 4 gone forms one run, and only one of the two is kept.
		long known = myCards | already;
		for (int suitIndex = 0; suitIndex < 4; suitIndex++) {
			Suit suit = Suit.all[suitIndex];
			PlayMode mode = PlayMode.NORMAL;

			int val = (int) ((known >> (suitIndex * 9)) & 0x1ff);
			if (suit == game.trumpSuit) {
				// The trump suit is permuted into its own order before runs are found, and each
				// run is unpermuted back.
				val = Card.permuteTable[val];
				mode = PlayMode.TRUMPF;
			} else if (game.contract.mode == Mode.Obenabe || game.contract.mode == Mode.SlalomObe) {
				mode = PlayMode.OBEN;
			} else if (game.contract.mode == Mode.Undeufe || game.contract.mode == Mode.SlalomUnde) {
				mode = PlayMode.UNDE;
			}

			int[] allPossibleRuns = runGroups[val];
			for (int run : allPossibleRuns) {
				if (suit == game.trumpSuit) run = Card.unpermuteTable[run];
				long runBits = ((long) run) << (suitIndex * 9);
				int mine = run & (int) (myCards >> (suitIndex * 9));
				if (game.verbose) System.out.println("Gruppe "+suit+" "+Card.joinLabels(runBits, " ")+" ich habe:"+Card.joinLabels( ((long) mine) << (suitIndex * 9), " "));
				// A run made only of gone cards leaves the hand as it is.
				if (mine == 0) {
					continue;
				}
				int[] rankOrder = rankOrders[mode.ordinal()];
				if (pointOrder == PointOrder.NIEDERSTE_PUNKTE) {
					rankOrder = lowRankOrders[mode.ordinal()];
				}
				long best = ((long) rankOrder[mine]) << (suitIndex * 9);
				// The whole run is replaced by its chosen card; gone cards in it are never in
				// myCards anyway.
				myCards &= runBits ^ 0xfffffffffL;
				myCards |= best;
				if (game.verbose) {
					Card card = Card.byIndex(Long.numberOfTrailingZeros(best));
					System.out.println("Wenn, dann spiele ich aus dieser Gruppe " + card);
				}
			}
		}
		if (game.verbose) System.out.println("Optimierte Auswahl:" + Card.joinLabels(myCards, " "));
		return myCards;
	}

	/**
	 * Bits within a suit follow Rank.ordinal(). Entry i is the single bit of the first listed rank
	 * set in i, or 0 for an empty mask.
	 */
	private static int[] buildRankMask(Rank[] order) {
		int result[] = new int[0x1 << 9];
		for (int i = 0; i<result.length; i++) {
			int current = 0;
			for (Rank rank : order) {
				if ((i & (1<< rank.ordinal()))>0) {
					current = 1<<rank.ordinal();
					break;
				}
			}
			result[i] = current;
		}
		return result;
	}

	/**
	 * Ermittelt, ob mit den Karten in cards der Stich überhaupt gewonnen werden kann
	 */
	protected static boolean canWinTrick(Game game, long cards) {
		Card best = game.bestCard;
		if (game.trumpSuit != null) {
			boolean canWin;
			if (best.suit == game.trumpSuit) {
				// Any permuted trump above the best card's strength bit makes mine larger than
				// leader.
				int mine = Card.permuteTable[(int) ((cards >> (game.trumpSuit.ordinal() * 9)) & 0x1ff)];
				int leader = (1 << (best.rank.strength));
				canWin = (mine > leader);
			} else {
				// A mask of the best card's suit exceeds best.bit only when it holds a higher bit
				// of that suit.
				canWin = (game.trumpSuit.mask & cards) > 0 || ((best.suit.mask & cards) > best.bit);
			}
			return canWin;
		}
		// Slalom switches direction every trick; even tricks play its own direction, odd tricks
		// the other.
		boolean even = (((game.cardsPlayed / 4) & 0x1) == 0);
		Mode mode = game.contract.mode;
		boolean oben = mode == Mode.Obenabe || mode == Mode.SlalomObe & even || mode == Mode.SlalomUnde & !even;

		boolean canWin = false;
		if (oben) {
			canWin = (best.suit.mask & cards) > best.bit;
		} else {
			// Downward direction: a lower bit of the best card's suit wins.
			long suitCards = best.suit.mask & cards;
			canWin = suitCards != 0 && Long.lowestOneBit(suitCards) < best.bit;
		}
		return canWin;
	}

}
