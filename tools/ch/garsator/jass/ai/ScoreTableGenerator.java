/*
 * Builds a binary score file by configuring one Game with a value-1 bid per mode, then resetting
 * it once per row and streaming the current player's evaluations as rounded tenths.
 */
package ch.garsator.jass.ai;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the table that Player reads from ew.bin: for each of <rows> random deals, one short per
 * Mode (by ordinal), what Player.evaluateMoves gives the chooser's hand for that mode at value 1,
 * with <playouts> playouts, times ten.
 * <p>
 * Usage: ScoreTableGenerator rows playouts file
 */
public final class ScoreTableGenerator {

	public static void main(String[] args) throws IOException {
		final int rows = Integer.parseInt(args[0]);
		final Game game = new Game(0, Integer.parseInt(args[1]));
		for (final Mode mode : Mode.values()) {
			game.addBid(mode, 1);
		}
		// Try-with-resources flushes the buffer and closes the file even when a write throws.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[2])))) {
			for (int row = 0; row < rows; row++) {
				game.reset();
				for (final double score : game.players[game.turn].evaluateMoves()) {
					// Rounding after scaling keeps one decimal, so 12.34 becomes 123; writeShort
					// stores only the int's low 16 bits.
					out.writeShort((int) Math.round(score * 10));
				}
			}
		}
	}
}
