/*
 * Plays whole Schieber games against the weak AI on a Robolectric screen, acting only through
 * clicks and taps as a player would. playGame is the driver: each pass idles the main looper,
 * reads the game state and the latest dialog, and answers with one action, until the round is
 * over; then it waits for the server's match to stop working. thawed, askMidTrick and nextGame
 * wait on the activity's pause flag, serverLock and messageQueue, so each step starts from a
 * settled state. The tests assert on the driver's counts, the boards, the save file and the
 * Statistik file.
 */
package ch.garsator.jass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.log.Match;
import ch.garsator.jass.log.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Schieber against the AI, played through the screen as a person plays it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
	/**
	 * Kept so that leave can take the game through pause, stop and destroy after each test.
	 */
	ActivityController<GameActivity> controller;
	GameActivity activity;
	/**
	 * Counts kept by playGame and askMidTrick: trump dialogs seen, pushes made, cards tapped,
	 * match-end dialogs answered, asks made through the board, and the round of the last card tap,
	 * which ends table-tap asks for that round.
	 */
	int trumpDialogs, pushes, cardTaps, thanks, asked, playedRound;
	/**
	 * screenshot marks that the single screenshot was taken; askMidTrick turns on the mid-trick
	 * asks; rated says whether every playable card must carry a Double rating.
	 */
	boolean screenshot, askMidTrick, rated;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void acceptedWeakAiFreshStatistics() throws Exception {
		// Marks the agreement as accepted so Schieber opens the game directly; commit writes at
		// once, before any activity reads the settings.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("nutzungsvereinbarungAkzeptiert", 1)
				.putString("kiSpielst\u00e4rke", "1").putString("guiSleep", "250").commit();
		FileWriter w = new FileWriter(app().getFileStreamPath("Statistik"));
		w.write("{\"partienGestartet\":0,\"partienZuendeGespielt\":0,\"partienGewonnen\":0,\"secondsPlayed\":0,\"nextMarketReminder\":30}\n");
		w.close();
	}

	@After
	public void leave() {
		if (controller != null) {
			if (!activity.isFinishing()) activity.finish();
			controller.pause().stop().destroy();
		}
		// isDevelop is static, so it is reset here to keep one test's value from reaching the
		// next.
		VersionChecker.isDevelop = false;
	}

	/** Welcome, button Schieber, and the game that it starts. */
	void startGame() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Calls the button's handler directly, with no view.
		welcome.buttonSchieberClicked(null);
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the UI and acts as the player until the game is over. */
	void playGame() throws Exception {
		// The whole game must end within two minutes of wall time.
		long end = System.currentTimeMillis() + 120000;
		long idleSince = System.currentTimeMillis();
		while (!activity.game.roundOver) {
			assertTrue("game did not end", System.currentTimeMillis() < end);
			// read before idling: what the game handed on before it paused is then on screen
			boolean paused = activity.isPaused();
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			GameState game = activity.game;
			// the left seat plays in every trick, and its card lies on the table until the tap after it
			if (!screenshot && game.playedCards[(game.ownSeat + 3) & 3] != null) screenshot();
			if (dialog instanceof TrumpfDialog && dialog.isShowing()) {
				trumpDialogs++;
				View push = dialog.getWindow().getDecorView().findViewWithTag("TAG_INDICATOR_SCHIEBEN");
				// the first choice is pushed, later ones pick the first trump offered
				if (pushes == 0 && push != null) {
					pushes++;
					push.performClick();
				} else {
					firstButton(dialog.getWindow().getDecorView()).performClick();
				}
			} else if (dialog instanceof ShowCardsDialog && dialog.isShowing()) {
				dialog.findViewById(R.id.wysZeigenButton).performClick();
				// The button's signal only reaches the game once idled, so thawed waits for it
				// before the next pass.
				thawed();
			} else if (dialog instanceof AlertDialog && dialog.isShowing()) {
				// the match is over: thanks
				thanks++;
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				thawed();
			} else if (paused || (game.cardsRevealed && game.trumpf == null)) {
				tapTable();
				thawed();
			} else if (askMidTrick && !game.cardsRevealed && game.countPlayedCards() > 0 && game.currentRound != playedRound) {
				askMidTrick(false);
			} else if (game.cardsRevealed && !game.playableCards.isEmpty()) {
				// Each rating must be a Double exactly when rated is set, and never otherwise.
				for (Object rating : game.playableCards.values()) assertEquals(rated, rating instanceof Double);
				// On the player's turn with cards already on the table, the ask goes through the
				// small board instead.
				if (askMidTrick && game.countPlayedCards() > 0) askMidTrick(true);
				int[] xy = findPlayableCard();
				cardTaps++;
				// Recorded before the tap, so no table-tap ask follows in this round.
				playedRound = game.currentRound;
				tap(xy[0], xy[1]);
			} else if (System.currentTimeMillis() > idleSince + 3000 && activity.messageQueue.isEmpty()) {
				// nothing happens and nothing is on its way: a tap on the table asks the server for the state again
				tapTable();
			} else {
				// Nothing to do yet: sleep briefly and skip the reset of idleSince below, so the
				// three seconds count from the last action.
				Thread.sleep(20);
				continue;
			}
			idleSince = System.currentTimeMillis();
		}
		idle();
		// a command sent while the server still runs gets only THINKING
		Field match = Session.class.getDeclaredField("match");
		match.setAccessible(true);
		// Match.isBusy is read through reflection on the private match field of
		// ServerConnection.connection; up to ten seconds are allowed.
		for (long wait = System.currentTimeMillis() + 10000; ((Match) match.get(ServerConnection.connection)).isBusy(); Thread.sleep(5)) {
			assertTrue("server still busy", System.currentTimeMillis() < wait);
		}
	}

	/** Waits until the game has taken the signal (a dialog's button sends it when idled) that ends its pause: it goes on, or has paused anew. */
	void thawed() throws Exception {
		idle();
		// Keeps waiting, up to ten seconds, while the game is still paused and serverLock is held.
		for (long end = System.currentTimeMillis() + 10000; activity.isPaused() && activity.serverLock.get(); Thread.sleep(5)) {
			assertTrue("pause not ended", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Asks for the state mid-trick as the player does, by a tap on the table while an AI seat is to
	 * play or by opening the small board and coming back: no trick is counted for it, the table stays.
	 */
	void askMidTrick(boolean board) throws Exception {
		GameState game = activity.game;
		// Cloned, because trickCounts is the game's live array and would change along with it.
		int[] counts = game.trickCounts.clone();
		int cards = game.countPlayedCards();
		if (board) {
			activity.findViewById(R.id.kleineJassTafel).performClick();
			// Plays the activity's return from the board: pause, stop, restart, resume.
			controller.pause().stop().restart().resume();
			asked++;
		} else {
			tapTable();
		}
		// the answer is queued at once; only a match end (Stöck) may pause the game before it
		for (long end = System.currentTimeMillis() + 10000; !activity.messageQueue.isEmpty() && !activity.isPaused(); Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		idle();
		// The ask counted no trick, and the table kept at least the cards it had.
		assertArrayEquals(counts, game.trickCounts);
		assertTrue(game.countPlayedCards() >= cards);
	}

	/** "next game", or "new match" once the match is over, and waits for the new hand. */
	void nextGame() throws Exception {
		// The new-match button is only visible once the match is over, so its visibility picks
		// which button is clicked.
		View newMatch = activity.findViewById(R.id.gameButtonNeuePartie);
		(newMatch.getVisibility() == View.VISIBLE ? newMatch : activity.findViewById(R.id.gameButtonNextGame)).performClick();
		// Waits until a full hand of 9 cards is dealt and the round is running.
		for (long end = System.currentTimeMillis() + 10000; activity.game.hand.size() < 9 || activity.game.roundOver; Thread.sleep(20)) {
			assertTrue("no new hand", System.currentTimeMillis() < end);
			idle();
		}
	}

	/**
	 * Searches depth-first in child order; returns null when the tree holds no Button.
	 */
	static Button firstButton(View v) {
		if (v instanceof Button) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = firstButton(((ViewGroup) v).getChildAt(i));
				if (b != null) return b;
			}
		}
		return null;
	}

	/** Draws the table as the screen does and looks in GameView's colour buffer for a playable card. */
	int[] findPlayableCard() {
		GameView view = activity.gameView;
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// the codes are drawn without blending: each pixel is black or a card of the hand, also at the fan's edges
		int[] pixels = new int[view.getWidth() * view.getHeight()];
		view.buffer.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
		for (int pixel : pixels) {
			// The buffer's green channel codes a card as index = green / 4 - 1, so green 0 gives
			// -1 for no card, green 4 gives card 0 and green 144 gives card 35.
			int index = Color.green(pixel) / 4 - 1;
			assertTrue(Color.red(pixel) == 0 && Color.blue(pixel) == 0
					&& (index < 0 || activity.game.hand.contains(Card.byIndex(index))));
		}
		// Scans every fourth pixel from the bottom row up, so the hit lies low in the fan; row 0
		// is never looked at.
		for (int y = view.getHeight() - 1; y > 0; y -= 4) {
			for (int x = 0; x < view.getWidth(); x += 4) {
				int index = Color.green(view.buffer.getPixel(x, y)) / 4 - 1;
				// Indexes above 35 are skipped, so Card.byIndex is only called for the 36 cards.
				if (index >= 0 && index <= 35 && activity.game.playableCards.containsKey(Card.byIndex(index))) {
					return new int[] {x, y};
				}
			}
		}
		throw new AssertionError("no playable card on screen");
	}

	void tapTable() {
		// Half the width and a third of the height, away from the hand at the bottom of the view.
		tap(activity.gameView.getWidth() / 2, activity.gameView.getHeight() / 3);
	}

	/** A tap as a person makes it: apart from the last one, so that no two make a double tap. */
	void tap(float x, float y) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		long t = SystemClock.uptimeMillis();
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The table mid-game, written to target/game.png: the hand fan, the cards on the table, the chips. */
	void screenshot() throws Exception {
		screenshot = true;
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory; try-with-resources closes the stream.
		try (FileOutputStream out = new FileOutputStream("target/game.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		GameView view = activity.gameView;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The colour of the empty felt; any other pixel belongs to something drawn on it.
		int felt = 0xff2e7d32;
		// a card of the hand at the bottom, a played card near the board's centre, the chip below it
		assertNotEquals(felt, shot.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() - 5));
		int tableCards = 0;
		// Counts the non-felt pixels on the centre row, half of centerX to each side, in steps of
		// 4.
		for (int dx = -view.centerX / 2; dx < view.centerX / 2; dx += 4) {
			int c = shot.getPixel(at[0] + view.centerX + dx, at[1] + view.centerY);
			if (c != felt) tableCards++;
		}
		assertTrue(tableCards > 0);
	}

	int smallBoard(int id) {
		// Throws NumberFormatException if the board shows anything but a plain integer.
		return Integer.parseInt(((TextView) activity.findViewById(id)).getText().toString());
	}

	/** What the board's own marks add up to: X/V on the 1000/500 row, # (five) and I on the 100 and 20 rows, X (two) and / on the 50 row, the ones as a number. */
	static int ownMarks(JassTafelActivity tafel) {
		String ones = ((TextView) tafel.findViewById(R.id.tv1Eigen)).getText().toString();
		int sum = ones.isEmpty() ? 0 : Integer.parseInt(ones);
		for (char c : ((TextView) tafel.findViewById(R.id.tv1000_500Eigen)).getText().toString().toCharArray()) sum += c == 'X' ? 1000 : 500;
		for (char c : ((TextView) tafel.findViewById(R.id.tv100Eigen)).getText().toString().toCharArray()) sum += c == '#' ? 500 : 100;
		for (char c : ((TextView) tafel.findViewById(R.id.tv50Eigen)).getText().toString().toCharArray()) sum += c == 'X' ? 100 : 50;
		for (char c : ((TextView) tafel.findViewById(R.id.tv20Eigen)).getText().toString().toCharArray()) sum += c == '#' ? 100 : 20;
		return sum;
	}

	static JSONObject statistics() throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(app().getFileStreamPath("Statistik")));
		// The file holds one JSON object on its first line, as the setup writes it.
		JSONObject json = new JSONObject(r.readLine());
		r.close();
		return json;
	}

	@Test
	public void playsGamesAgainstTheAi() throws Exception {
		startGame();
		// game menu: settings
		shadowOf(activity).clickMenuItem(3);
		// Menu item 3 started GuiPrefActivity; only the intent is checked, and the settings screen
		// is never built.
		assertEquals(GuiPrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		playGame();
		// a tap while the server still runs is dropped and made again, so count the hand instead
		assertTrue(cardTaps >= 9 && activity.game.hand.isEmpty());
		assertTrue(screenshot);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gameButtonNextGame).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gameButtonSave).getVisibility());
		int own = smallBoard(R.id.kleineJassTafelPunkteDeinTeam);
		int other = smallBoard(R.id.kleineJassTafelPunkteGegner);
		// ownSeat & 1 is the player's team, taken from the seat's parity.
		assertEquals(activity.game.getScore(activity.game.ownSeat & 1), own);
		// Both teams together have at least 157 points for a game.
		assertTrue(own + other >= 157);
		// the next game deals again, until the player has pushed once and chosen a trump once
		for (int games = 1; trumpDialogs < 2; games++) {
			// Gives up after 12 games.
			assertTrue(games <= 12);
			nextGame();
			assertEquals(View.GONE, activity.findViewById(R.id.gameButtonNextGame).getVisibility());
			playGame();
		}
		assertEquals(1, pushes);
		assertTrue(statistics().getInt("partienGestartet") >= 1);
	}

	@Test
	public void savesResumesAndShowsTheBoard() throws Exception {
		startGame();
		playGame();
		int own = smallBoard(R.id.kleineJassTafelPunkteDeinTeam);
		int other = smallBoard(R.id.kleineJassTafelPunkteGegner);

		// the board opened at game end: tally marks for the total, then the table style, a tap closes it
		Intent board;
		// The board is started some time after the game ends, so the intent is polled while
		// idling.
		for (long end = System.currentTimeMillis() + 10000; (board = shadowOf(activity).getNextStartedActivity()) == null; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			idle();
		}
		assertEquals(JassTafelActivity.class.getName(), board.getComponent().getClassName());
		JassTafelActivity tafel = Robolectric.buildActivity(JassTafelActivity.class, board).setup().get();
		assertEquals("" + own, ((TextView) tafel.findViewById(R.id.ptTotalEigen)).getText().toString());
		// The tally marks must add up to the same total as the number shown.
		assertEquals(own, ownMarks(tafel));
		tafel.findViewById(R.id.jassTafelToggleButton).performClick();
		assertEquals(View.VISIBLE, tafel.findViewById(R.id.jassTafelTableStyle).getVisibility());
		assertEquals(1, ((TableLayout) tafel.findViewById(R.id.jassTafelTableStyleBody)).getChildCount());
		assertEquals("" + own, ((TextView) tafel.findViewById(R.id.totalSummeEigen)).getText().toString());
		View sheet = tafel.findViewById(R.id.jassTafelTableStyle);
		long t = SystemClock.uptimeMillis();
		sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(tafel.isFinishing());

		activity.findViewById(R.id.gameButtonSave).performClick();
		idle();
		assertTrue(activity.isFinishing());
		// Exactly one save file lies in the private GameSave directory.
		File[] saved = activity.getDir("GameSave", Context.MODE_PRIVATE).listFiles();
		assertEquals(1, saved.length);
		controller.pause().stop().destroy();

		// yes: the match goes on with its points
		startGame();
		// A stored save makes the new game ask whether to go on.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls until game.wysA is no longer empty before the boards are read.
		for (long end = System.currentTimeMillis() + 10000; activity.game.wysA.isEmpty(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			idle();
		}
		idle();
		assertEquals(own, smallBoard(R.id.kleineJassTafelPunkteDeinTeam));
		assertEquals(other, smallBoard(R.id.kleineJassTafelPunkteGegner));
		// Resuming removed the save file.
		assertEquals(0, saved[0].getParentFile().listFiles().length);
		playGame();
		activity.findViewById(R.id.gameButtonSave).performClick();
		idle();
		controller.pause().stop().destroy();

		// no: the file goes and a new match starts
		startGame();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		for (long end = System.currentTimeMillis() + 10000; activity.game.hand.size() < 9; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			idle();
		}
		assertEquals(0, saved[0].getParentFile().listFiles().length);
		// The new match starts with zero points for both teams.
		assertEquals(0, activity.game.getScore(0) + activity.game.getScore(1));
	}

	@Test
	public void askingForTheStateMidTrickCountsNoTrick() throws Exception {
		startGame();
		askMidTrick = true;
		// The loop ends once an ask has gone through the board.
		for (int games = 1; asked == 0; games++) {
			// an AI seat leads the first trick in one of two games, so the player is asked mid-trick
			assertTrue(games <= 2);
			if (games > 1) nextGame();
			playGame();
			int[] tricks = activity.game.trickCounts;
			// All 9 tricks of the game are counted, and none extra for the asks.
			assertEquals(9, tricks[0] + tricks[1] + tricks[2] + tricks[3]);
		}
	}

	/** Develop build with Kartenbewertung on: each playable card gets the server's rating. */
	@Test
	public void developBuildRatesThePlayableCards() throws Exception {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0-DEVELOP";
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("showCardRating", "1").commit();
		// Makes playGame require a Double rating on every playable card.
		rated = true;
		startGame();
		playGame();
		assertTrue(cardTaps >= 9);
	}

	@Test
	public void matchEndThanksAndCountsTheFinishedMatch() throws Exception {
		// A 500-point target lets the match end within a few games.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("zielPunkte", "500").commit();
		startGame();
		for (int games = 1; !activity.game.matchOver; games++) {
			assertTrue(games <= 12);
			if (games > 1) nextGame();
			playGame();
		}
		// Exactly one match-end dialog was answered.
		assertEquals(1, thanks);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gameButtonNeuePartie).getVisibility());
		assertEquals(1, statistics().getInt("partienZuendeGespielt"));
		nextGame();
		// Clicking new match counted a second started match.
		assertEquals(2, statistics().getInt("partienGestartet"));
	}
}
