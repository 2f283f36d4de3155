package ch.garsator.jass.ai;

/**
 * bestCards reads rankOrders for HÖCHSTE_PUNKTE and lowRankOrders for NIEDERSTE_PUNKTE.
 */
public enum PointOrder {
	HÖCHSTE_PUNKTE,
	NIEDERSTE_PUNKTE;
}
