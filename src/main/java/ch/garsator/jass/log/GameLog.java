/*
 * Builds one text line per game in two buffers and appends it to a log file that all instances
 * share. logState clears both buffers and writes the header: the time, the bid modes, the variant
 * unless it is OHNE, an H or K per session slot, then every hand. logPlay adds the contract once
 * and then each played card to the body. flush writes header and body as one line and clears them.
 * writeMark can copy the current state at any time without clearing it.
 */
package ch.garsator.jass.log;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.ai.Contract;
import ch.garsator.jass.ai.Game;
import ch.garsator.jass.ai.Ruleset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Nimmt den Spielverlauf auf.
 */
public final class GameLog {

	/**
	 * Shared by all instances; when null, flush and writeMark write nothing, but flush still
	 * discards the collected game.
	 */
	public static File    logFile;

	private DateFormat    timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private StringBuilder header     = new StringBuilder();
	private StringBuilder body       = new StringBuilder();

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Speichert den Spielverlauf, am Ende wird flush() benötigt.
	 */
	public final void logState(Game g, Session[] session) {
		// Starting from empty means a game that was never flushed is dropped rather than merged
		// into the next line.
		reset();

		// Zeit
		header.append(timeFormat.format(new Date()));
		header.append(' ');

		// Wer spielt mit
		for (int i = 0; i < g.bids.size(); i++) {
			Contract c = (Contract) g.bids.get(i);
			if (i > 0) header.append(',');
			header.append(c.mode.toString());
		}
		// The variant is attached to the bid list without a space, so that field stays one token.
		if (g.variant != Ruleset.OHNE) {
			header.append(",wys=").append(g.variant.name());
		}
		header.append(' ');

		// Online oder Computer
		for (int i = 0; i < session.length; i++) {
			// A null slot is logged as a computer seat.
			if (session[i] != null) {
				header.append('H');
			} else {
				header.append('K');
			}
		}
		header.append(' ');

		// Karten der Spieler
		for (int i = 0; i < g.players.length; i++) {
			// Labels are joined with no separator, so each hand is one token and only the trailing
			// space separates the hands.
			String str = Card.joinLabels(g.players[i].hand, "");

			header.append(str).append(' ');
		}
	}

	/**
	 * Spielzug aufnehmen.
	 */
	public final void logPlay(Card c, Game g) {
		// The contract goes into the header only while the game's counter still reads zero, so it
		// is written once per game.
		if (g.cardsPlayed == 0) {
			header.append(g.contract);
			header.append(g.geschoben ? "-geschoben " : " ");
		}

		body.append(c.label).append(' ');
	}

	//------------------------------------------------------------------------------------------------------------------

	private void reset() {
		header.setLength(0);
		body.setLength(0);
	}

	/**
	 * Speichert den gesammelten Spielverlauf in der Datei ab.
	 */
	public final void flush() {
		// An empty body means no card was logged, so nothing is written and the header is kept.
		if (body.length() != 0) {
			if (logFile != null) {
				try {
					// Append mode keeps earlier games; each game becomes header tokens, card
					// labels and a newline.
					FileOutputStream out = new FileOutputStream(logFile, true);
					PrintWriter w = new PrintWriter(out);
					w.append(header.toString());
					w.append(body.toString());
					w.append('\n');
					w.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not the file could be written, so a failed write loses this game.
			reset();
		}
	}

	/**
	 * Schreibt eine Markierung ins Log
	 */
	public final void writeMark(String id) {
		if (logFile != null) {
			try {
				FileOutputStream out = new FileOutputStream(logFile, true);
				PrintWriter w = new PrintWriter(out);
				// The mark line is followed by a snapshot of both buffers, which stay untouched so
				// the game can still be flushed later.
				w.append("MARK ").append(id).append("\n");
				w.append(header.toString());
				w.append(body.toString());
				w.append('\n');
				w.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
