/*
 * Six denominations, each linking to a parent except TAUSEND. For every constant with a parent,
 * value × quantity equals the parent's value, e.g. 20 × 5 = 100 for ZWANZIG. fromValue searches
 * linearly and returns null for an unknown value.
 */
package ch.garsator.jass;

public enum Denomination {
	TAUSEND(1000, 0, null, 0, 0),
	FUENFHUNDERT(500, 0, TAUSEND, 2, 1),
	HUNDERT(100, 1, FUENFHUNDERT, 5, 1),
	FUENFZIG(50, 2, HUNDERT, 2, 1),
	ZWANZIG(20, 3, HUNDERT, 5, 1),
	EINER(1, 4, ZWANZIG, 20, 20);

	Denomination(int value, int rank, Denomination parent, int quantity, int multiplier) {
		this.value = value;
		this.rank = rank;
		this.parent = parent;
		this.quantity = quantity;
		this.multiplier = multiplier;
	}

	static Denomination fromValue(int value) {
		for (Denomination r : values()) {
			if (r.value == value) return r;
		}
		return null;
	}

	public final Denomination getParent() { return parent; }
	public final int getQuantity() { return quantity; }
	public final int getMultiplier() { return multiplier; }

	int value;
	int rank;
	Denomination parent;
	int quantity;
	int multiplier;
}
