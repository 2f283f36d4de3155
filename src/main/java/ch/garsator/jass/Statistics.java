/*
 * Keeps lifetime counts of games started, finished and won, total play time and the market
 * reminder threshold in one singleton, stored as a single JSON line in the app's files directory.
 * load must run first because it sets the file that save writes to, and every mutator saves
 * immediately. Play time comes from the static resume, pause and flushPlayTime calls, which leave
 * paused intervals out.
 */
package ch.garsator.jass;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.json.JSONObject;

public final class Statistics {
	public static Statistics instance = new Statistics(); 
	
	int partienGestartet;
	int partienZuendeGespielt;
	int partienGewonnen;
	int secondsPlayed;
	int nextMarketReminder = 30;

	private static File statsFile;
	private static long sessionStart = 0;
	private static long pausedAt = 0;

	private Statistics() {
	}
	
	public static void load(Context context) {
		statsFile = context.getFileStreamPath(FILENAME);
		if (statsFile.exists()) {
			try {
				BufferedReader r = new BufferedReader(new FileReader(statsFile));
				String data = r.readLine();
				r.close();
				// A missing file or a failed parse leaves the defaults, including a reminder of
				// 30; fields read before a failing getInt keep their new values.
				JSONObject in = new JSONObject(data);
				instance.partienGestartet = in.getInt(PROP_GAMES_STARTED);
				instance.partienZuendeGespielt = in.getInt(PROP_GAMES_FINISHED);
				instance.partienGewonnen = in.getInt(PROP_GAMES_WON);
				instance.secondsPlayed = in.getInt(PROP_SECONDS_PLAYED);
				instance.nextMarketReminder = in.getInt(PROP_MARKET_REMINDER);
			} catch (Exception x) {
				Log.d("garsatorJass", "Statistik.load", x);
			}
		}
	}
	
	/**
	 * Thresholds grow 30, 60, 120, then by 120 each time: 240, 360 and so on.
	 */
	public final void postponeMarketReminder() {
		if (nextMarketReminder <= 60) {
			nextMarketReminder *= 2;
		} else {
			nextMarketReminder += 120;
		}
		save();
	}

	public final void disableMarketReminder() {
		nextMarketReminder = Integer.MAX_VALUE;
		save();
	}

	public final void gameStarted() {
		partienGestartet++;
		save();
	}
	
	public final void gameFinished(boolean won) {
		partienZuendeGespielt++;
		if (won) partienGewonnen++;
		save();
	}
	
	private void save() {
		try {
			JSONObject out = new JSONObject();
			out.put(PROP_GAMES_STARTED, partienGestartet);
			out.put(PROP_GAMES_FINISHED, partienZuendeGespielt);
			out.put(PROP_GAMES_WON, partienGewonnen);
			out.put(PROP_SECONDS_PLAYED, secondsPlayed);
			out.put(PROP_MARKET_REMINDER, nextMarketReminder);
			String data = out.toString();
			PrintWriter w = new PrintWriter(new FileWriter(statsFile));
			w.println(data);
			w.close();
		} catch (Exception x) {
			Log.d("garsatorJass", "Statistik.save", x);
		}
	}

	/**
	 * Starts a session if none is running; after a pause it moves the start forward by the paused
	 * time, e.g. start 1000 s, paused at 1060 s and resumed at 1100 s gives a start of 1040 s.
	 */
	public static void resume() {
		if (sessionStart == 0) {
			sessionStart = System.currentTimeMillis();
		} else if (pausedAt != 0) {
			// shift the session start by the paused time
			sessionStart += System.currentTimeMillis() - pausedAt;
			pausedAt = 0;
		}
	}

	/**
	 * Only the first pause counts until resume clears pausedAt.
	 */
	public static void pause() {
		if (pausedAt == 0) {
			pausedAt = System.currentTimeMillis();
		}
	}

	public static void flushPlayTime() {
		// Resuming first leaves out any current pause. Whole seconds are kept and a partial second
		// is dropped, and sessionStart returns to 0 so the next resume starts fresh.
		resume();
		long currentTime = System.currentTimeMillis();
		int deltaSeconds = (int)((currentTime - sessionStart) / 1000);
		sessionStart = 0;
		if (deltaSeconds > 0) {
			instance.secondsPlayed += deltaSeconds;
			instance.save();
		}
	}

	private static final String FILENAME = "Statistik";
	private static final String PROP_GAMES_STARTED = "partienGestartet";
	private static final String PROP_GAMES_FINISHED = "partienZuendeGespielt";
	private static final String PROP_GAMES_WON = "partienGewonnen";
	private static final String PROP_SECONDS_PLAYED = "secondsPlayed";
	private static final String PROP_MARKET_REMINDER = "nextMarketReminder";
}
