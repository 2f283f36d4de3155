package ch.garsator.jass.ai;

/**
 * A Jass rank with a localized name (German) and a strength within the trump suit.
 * <p/>
 * A Jass game has four suits, each with nine ranks. The ranks are:
 * <ol>
 * <li><code>_6</code> Sechs</li>
 * <li><code>_7</code> Sieben</li>
 * <li><code>_8</code> Acht</li>
 * <li><code>_9</code> Neun</li>
 * <li><code>_10</code> Zehn</li>
 * <li><code>_B</code> Under (Bube)</li>
 * <li><code>_D</code> Ober (Dame)</li>
 * <li><code>_K</code> König</li>
 * <li><code>_A</code> Ass</li>
 * </ol>
 * For constructing the labels, the leading underscore of each name is omitted; the 10 gets the symbol 'Z'.
 * <p/>
 * 
 * @see Suit
 * @see Card
 */
public enum Rank {

	/**
	 * Declaration order gives the ordinal used in Card.index. Strength is the trump order, each of
	 * 0..8 used once, with _B and _9 highest.
	 */
	_6(0), _7(1), _8(2), _9(7), _10(3), _B(8), _D(4), _K(5), _A(6);

	/** The strength of this rank within the trump suit */
	final byte strength;

	/** The name of this rank without the leading underscore */
	final String shortName;

	/** mask with the flags (by ordinal) for all ranks of lower trump strength than this one */
	long beatMask;

	public final char symbol;

	Rank(final int strength) {
		this.strength = (byte) strength;
		shortName = name().substring(1);
		// Takes the character after the underscore; "_10" yields '1', shown as 'Z'.
		final char f = toString().charAt(1);
		symbol = (f == '1') ? 'Z' : f;
	}

	/*
	 * initialize map of ranks that each rank can beat
	 */
	static {
		// Runs after all constants exist. For example, _9 (strength 7) beats every rank but _B and
		// itself, giving beatMask 0x1D7.
		final Rank[] ranks = Rank.values();
		for (final Rank rank1 : ranks) {
			for (final Rank rank2 : ranks) {
				if (rank2.strength < rank1.strength) {
					rank1.beatMask |= 1 << rank2.ordinal();
				}
			}
		}
	}

}
