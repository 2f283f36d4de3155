package ch.garsator.jass.ai;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the table that Player reads from ew.bin: for each of <rows> random deals, one short per
 * Mode (by ordinal), the value evaluateMoves gives the chooser's hand for that mode at value 1,
 * times ten. Uses the game's own dealing and playout code.
 * <p>
 * Usage: ScoreTableGenerator rows playouts file
 */
public final class ScoreTableGenerator {

	public static void main(String[] args) throws IOException {
		final int rows = Integer.parseInt(args[0]);
		final int playouts = Integer.parseInt(args[1]);
		final Mode[] modes = Mode.values();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[2])))) {
			final Game game = new Game(0, 0);
			for (final Mode mode : modes) {
				game.addBid(mode, 1);
			}
			final Game init = new Game(0, 0);
			final Game local = new Game(1, 0);
			for (int row = 0; row < rows; row++) {
				game.reset();
				final int seat = game.turn;
				for (int j = 0; j < modes.length; j++) {
					final Contract contract = (Contract) game.history.get(j);
					game.copyTo(init);
					init.startContract(contract);
					long sum = 0;
					for (int i = 0; i < playouts; i++) {
						init.copyTo(local);
						local.lastWinner = seat;
						local.redistribute(seat);
						local.playOut();
						sum += local.teamScore(seat) - local.teamScore(seat + 1);
					}
					double average = sum / (double) playouts;
					// the same handicap as in Player.evaluateMoves
					if (contract.mode == Mode.SlalomObe || contract.mode == Mode.SlalomUnde) {
						average -= 50;
					} else if (contract.mode == Mode.Obenabe || contract.mode == Mode.Undeufe) {
						average -= 25;
					}
					out.writeShort((int) Math.round(average * 10));
				}
			}
		}
	}
}
