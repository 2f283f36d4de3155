package ch.garsator.jass.ai;

/**
 * Linear Congruential Generator with 48-bit state, using the multiplier and addend of java.util.Random.
 * <p/>
 * Use <code>getState()</code> to save the internal state and <code>new LcgRandom(seed)</code> to restore it.
 * <code>new LcgRandom()</code> seeds the generator from <code>System.nanoTime()</code>.
 */
public final class LcgRandom {

	private static final long multiplier = 0x5DEECE66DL;
	private static final long addend = 0xBL;
	private static final long mask = (1L << 48) - 1;

	private long state;

	{
		// Runs before either constructor body, so the seeded constructor overwrites this seed.
		setState(System.nanoTime());
	}

	public LcgRandom() {
	}

	public LcgRandom(final long seed) {
		setState(seed);
	}

	/**
	 * get internal 48-bit state of RNG
	 * <p/>
	 * Using that value to create a new <code>LcgRandom</code> causes its output to be identical to the output of this
	 * one from the time the state was read.
	 * 
	 * @return the internal state, as used when creating a new <code>LcgRandom(long seed)</code>
	 */
	public final long getState() {
		return (state ^ multiplier) & mask;
	}

	private void setState(final long state) {
		// Uses the same scrambling as java.util.Random. getState undoes the XOR, so new
		// LcgRandom(getState()) continues the same sequence.
		this.state = (state ^ multiplier) & mask;
	}

	public final int nextInt(final int n) {
		state = (state * multiplier + addend) & mask;
		// Takes the top bits of the state, e.g. n = 4 yields state >> 46. n must be positive and
		// below 2^15 to keep state * n under 2^63.
		return (int) ((state * n) >> 48);
	}

	// the upper 18 bits of the new 48-bit state
	public final int nextBits() {
		state = (state * multiplier + addend) & mask;
		// 48 - 30 = 18 bits, always non-negative.
		return (int) (state >>> 30);
	}

	// xor the lowest state byte of n successive steps into the first n bytes of dst
	public final void xorBytes(final byte[] dst, final int n) {
		for (int i = 0; i < n; i++) {
			state = (state * multiplier + addend) & mask;
			// The compound assignment keeps only the low 8 bits. n must not exceed dst.length.
			dst[i] ^= state;
		}
	}

}
