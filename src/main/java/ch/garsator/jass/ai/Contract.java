package ch.garsator.jass.ai;

/**
 * A Contract: a game {@link Mode} together with the value by which the points are multiplied.
 * 
 * @see Mode
 */
public final class Contract {

	/** the mode of this contract */
	public final Mode mode;

	/** the multiplier for the points of this contract */
	public final int value;

	public Contract(final Mode mode, final int value) {
		this.mode = mode;
		this.value = value;
	}

	@Override
	public final String toString() {
		// e.g. "Obenabe*2".
		return mode + "*" + value;
	}

	@Override
	public final boolean equals(final Object other) {
		// The cast has no type check: a non-Contract argument throws ClassCastException, and null
		// throws NullPointerException.
		final Contract b = (Contract) other;
		return mode == b.mode & value == b.value;
	}

}
