package ch.garsator.jass.ai;

/**
 * Quickly counts bits in 18 or 36 bit long values
 * 
 */
public final class BitCounter {

	private static final byte[] bitCounts = new byte[1 << 9];
	/**
	 * Entry i*512+j holds the bit count of i plus that of j, so any 18-bit value indexes its own
	 * count directly.
	 */
	private static final byte[] pairCounts = new byte[1 << 18];

	static {
		// init lookup table with bitCounts for all possible 9-bit inputs
		for (int i = 0; i < bitCounts.length; i++) {
			bitCounts[i] = (byte) Integer.bitCount(i);
		}
		// init lookup table with pair sums of bitCounts
		for (int i = 0; i < 512; i++) {
			for (int j = 0; j < 512; j++) {
				pairCounts[i * 512 + j] = (byte) (bitCounts[i] + bitCounts[j]);
			}
		}
	}

	/**
	 * Count the 1-bits in the lowest 18 bits of <code>mask</code>
	 * 
	 * @param mask
	 * @return the number of 1-bits in the lowest 18 bits of <code>mask</code>
	 */
	public static int countBits18(long mask) {
		return bitCounts[(int) mask & 0x1ff] + bitCounts[(int) (mask >> 9) & 0x1ff];
	}

	/**
	 * Count the 1-bits in the lowest 36 bits of <code>mask</code>
	 * 
	 * @param mask
	 * @return the number of 1-bits in the lowest 36 bits of <code>mask</code>
	 */
	public static int countBits36(long mask) {
		// Two 18-bit halves, e.g. 0xF00000003 gives 2 + 4 = 6.
		return pairCounts[(int) mask & 0x3fffF] + pairCounts[(int) (mask >> 18) & 0x3ffff];
	}

	/**
	 * Return a random bit from a 36-bit mask
	 * 
	 * @param mask
	 * @return a mask with one randomly chosen bit of <code>mask</code>, or <code>mask</code> itself if it has fewer than
	 *         two bits set
	 */
	public static long pickRandomBits(long mask) {

		int count0 = bitCounts[(int) mask & 0x1ff];
		int count1 = bitCounts[(int) (mask >> 9) & 0x1ff];
		int count2 = bitCounts[(int) (mask >> 18) & 0x1ff];
		int count3 = bitCounts[(int) (mask >> 27) & 0x1ff];
		int nBits = count0 + count1 + count2 + count3;
		if (nBits > 1) {
			int pos = Game.random.nextInt(nBits);
			// Narrows mask to the 9-bit group holding the pos-th set bit and makes pos relative to
			// it. Bits above that group do no harm, because the walk below stops at pos.
			if (pos >= count0 + count1) {
				mask &= 0xffffc0000L;
				pos -= count0 + count1;
				if (pos >= count2) {
					pos -= count2;
					mask &= 0xff8000000L;
				}
			} else if (pos >= count0) {
				pos -= count0;
				mask &= 0xffffffe00L;
			}
			// Drops the pos lowest set bits. For bits {1, 5, 10} with pos 2, the second group is
			// chosen, pos becomes 0 and bit 10 is returned.
			for (;;) {
				long bit = mask & -mask;
				if (pos == 0) {
					return bit;
				}
				mask -= bit;
				pos--;
			}
		}
		// With zero or one set bit, mask is returned unchanged.
		return mask;
	}

}
