/*
 * Records one dealt game's Wys and base points per team, indexed by seat & 1. Each amount its
 * methods record is also added to the match's teamTotals, so rounds and totals stay in step.
 */
package ch.garsator.jass.log;

import ch.garsator.jass.ai.Game;

final class Round {
	final Match match;
	final int[] wysPoints;
	final int[] basePoints;
	
	Round(final Match match) {
		this.match = match;
		wysPoints = new int[2];
		basePoints = new int[2];
	}
	
	/**
	 * Needs match.game with a contract set; e.g. 50 points under contract value 2 adds 100.
	 */
	final void addWysPoints(final int turn, final int calcScore) {
		final Game game = match.game;
		final int points = calcScore * game.contract.value;
		wysPoints[turn & 1] += points;
		match.teamTotals[turn & 1] += points;
	}
	
	/**
	 * Recorded once; a repeat call with equal values is ignored, and different values throw.
	 */
	final void setBasePoints(final int team0, final int team1) {
		if (basePoints[0] == 0 && basePoints[1] == 0) {
			basePoints[0] = team0;
			basePoints[1] = team1;
			match.teamTotals[0] += team0;
			match.teamTotals[1] += team1;
		} else if (basePoints[0] != team0 || basePoints[1] != team1)
			throw new RuntimeException("Upps...");
	}
	
	final void countBasePoints() {
		setBasePoints(match.game.teamScore(0), match.game.teamScore(1));
	}
}
