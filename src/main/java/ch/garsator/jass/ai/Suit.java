package ch.garsator.jass.ai;

/**
 * A Jass suit with a localized name (German)
 * <p/>
 * A Jass game has four suits, each with 9 different ranks, making up the 36 cards of the deck.
 * <p/>
 * 
 * @see Rank
 * @see Card
 */
public enum Suit {

	Ecke,
	Herz,
	Schaufel,
	Kreuz;

	public static final Suit all[] = values();

	/** A 9-bit-mask with the bits for this Suit set to 1. */
	public final long mask;

	/** The first letter of the German name for that suit */
	public final char initial;

	{
		// Covers the bits of this suit's cards by Card.index, e.g. Schaufel covers bits 18 to 26.
		mask = 0x1ffL << (ordinal() * 9);
		// The initials E, H, S and K differ, which keeps card labels unique.
		initial = toString().charAt(0);
	}

}
