package ch.garsator.jass.ai;

/**
 * Selects the row of rankOrders and lowRankOrders in CardRules by ordinal.
 */
enum PlayMode {
	NORMAL, TRUMPF, OBEN, UNDE;
}
