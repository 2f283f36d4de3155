package ch.garsator.jass.ai;

import java.util.HashMap;

/**
 * A Jass Mode, which can be one of four suits, Obenabe, Undeufe, SlalomObe or SlalomUnde.
 * 
 * @see Suit
 */
public enum Mode {

	/**
	 * The four modes without trump share suit null, so Card.rankOrderBySuit holds a single table
	 * for them.
	 */
	Ecke(Suit.Ecke), Herz(Suit.Herz), Schaufel(Suit.Schaufel), Kreuz(Suit.Kreuz), Obenabe(null), Undeufe(null), SlalomObe(null), SlalomUnde(null);

	private static HashMap byName = new HashMap();
	static {
		final Mode[] modes = Mode.values();
		for (final Mode mode : modes) {
			byName.put(mode.name().toUpperCase(), mode);
		}
	}

	/**
	 * if this Mode is one of the four suits, suit will be that Suit value, otherwise it will be null.
	 */
	public final Suit suit;

	Mode(final Suit s) {
		this.suit = s;
	}

	public static Mode fromName(final String s) {
		// Case-insensitive, as both sides are upper-cased. An unknown name gives null; a null name
		// throws NullPointerException.
		return (Mode) byName.get(s.toUpperCase());
	}

}
