/*
 * Runs a card game against a server: taps and preferences become messages sent through
 * ServerConnection, and messages received from the server are queued by handleServerMessage with
 * SLEEP and FREEZE entries added between them. processMessage applies a message to the shared
 * GameState, then opens dialogs, shows toasts and updates the buttons and views. onCreate
 * registers the activity with ServerConnection, creates GameState and the views and starts
 * serverThread. onStart reads the preferences and then either only requests the status on an
 * existing connection or connects, sends name and rating, and resumes a saved match or starts a
 * new one.
 */
package ch.garsator.jass;

import static ch.garsator.jass.net.MessageType.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.ai.Suit;
import ch.garsator.jass.log.GameLog;
import ch.garsator.jass.log.Session;
import ch.garsator.jass.net.Message2;
import ch.garsator.jass.net.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * zentrale Activity des Spiels. Verwaltet die Kommunikation mit dem Server.
 */
public class GameActivity extends Activity {

	/**
	 * Also registered through GameState.setInstance; menu item 4 replaces both together.
	 */
	protected GameState game;

	GameView gameView;
	SprechblaseOverlayView sprechblaseOverlay;
	Button nextGameButton;
	Button saveButton;
	Button newGameButton;
	Handler handler;
	/**
	 * Created on the first WYS_ZEIGEN message and reused for later ones.
	 */
	ShowCardsDialog wysDialog;
	/**
	 * Verzoegerung zwischen zwei Aktionen in der GUI.
	 */
	private int sleepDelay = 500;
	/**
	 * Pause after a STICH message, read from guiSleepNachStich in onStart; 0 means a FREEZE is
	 * queued instead of a SLEEP.
	 */
	private int sleepAfterTrickDelay = 0;

	/**
	 * True when the last queued message was a card or wys message, so the next such message gets a
	 * SLEEP before it.
	 */
	boolean waitingForInput = false;

	/**
	 * Warteschlange der zu verarbeitenden Nachrichten, inklusive eingeschobener
	 * SLEEP- und FREEZE-Nachrichten.
	 */
	final LinkedBlockingQueue<Message2> messageQueue = new LinkedBlockingQueue();

	/**
	 * Started in onCreate; onDestroy clears the field and interrupts the thread.
	 */
	ReceivedLinesThread serverThread = new ReceivedLinesThread(this);

	/**
	 * wird von {@link #signalServer()} gesetzt und benachrichtigt.
	 */
	final AtomicBoolean serverLock = new AtomicBoolean();

	boolean paused = false;

	/**
	 * zuletzt an den Server gesendeter Benutzername und Wert von showCardRating,
	 * damit nur Aenderungen gesendet werden.
	 */
	private String lastUsername = null;
	/**
	 * Starts at Integer.MAX_VALUE so that the first rating, such as the default 0, differs from it
	 * and is sent.
	 */
	private int lastKiRating = Integer.MAX_VALUE;

	/**
	 * reiht eine Nachricht in die Warteschlange ein und fuegt bei Bedarf SLEEP-
	 * oder FREEZE-Nachrichten hinzu.
	 * 
	 * @param msg
	 */
	final void handleServerMessage(Message2 msg) {
		MessageType type = msg.type;
		boolean cardOrWys = type == KARTE || type == WYS_MELDEN || type == WYS_GÜLTIG;

		/*
		 * zwischen zwei aufeinanderfolgenden Karten- oder Wys-Nachrichten eine Pause
		 * einlegen.
		 */
		if (waitingForInput && cardOrWys) {
			// Example: two KARTE messages in a row with sleepDelay 500 queue KARTE, SLEEP 500,
			// KARTE; any other message between them resets waitingForInput and no SLEEP is added.
			messageQueue.offer(new Message2(SLEEP, sleepDelay));
		}
		waitingForInput = cardOrWys;

		messageQueue.offer(msg);

		if (type == MessageType.STICH) {
			// With the default 0 each trick is followed by a FREEZE rather than a timed SLEEP.
			if (sleepAfterTrickDelay == 0) {
				messageQueue.offer(new Message2(FREEZE));
			} else {
				messageQueue.offer(new Message2(SLEEP, sleepAfterTrickDelay));
			}
		} else if (type == MessageType.WYS_ZEIGEN || type == MessageType.WYS_GÜLTIG || type == MessageType.BEDANKEN) {
			messageQueue.offer(new Message2(FREEZE));
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored in a static field so the connection code can reach this activity.
		ServerConnection.activity = this;

		this.game = new GameState();
		GameState.setInstance(game);

		/*
		 * Verzeichnis fuer gespeicherte Partien.
		 */
		Session.dataDirectory = this.getDir("GameSave", Context.MODE_PRIVATE);

		Statistics.load(this);

		if (VersionChecker.isDevelop) {
			// Development builds record games to a private file.
			GameLog.logFile = this.getFileStreamPath("GameRecording");
		}

		this.setContentView(R.layout.game);
		gameView = (GameView) findViewById(R.id.gameview);
		sprechblaseOverlay = (SprechblaseOverlayView) findViewById(R.id.sprechblaseOverlay);
		nextGameButton = (Button) findViewById(R.id.gameButtonNextGame);
		saveButton = (Button) findViewById(R.id.gameButtonSave);
		newGameButton = (Button) findViewById(R.id.gameButtonNeuePartie);
		// The handler is created on the main thread, so its messages reach GameMessageHandler on
		// the main looper.
		handler = new Handler(new GameMessageHandler(this));

		this.serverThread.start();

		Session.removeExpired();
	}

	public void buttonNextGameClicked(View source) {
		sendToServer(NEXT_GAME);
	}

	public void buttonSaveClicked(View source) {
		sendToServer(SAVE);
		// The activity finishes right after asking the server to save; onDestroy then sees
		// isFinishing() and sends BYE.
		this.finish();
	}

	public void buttonNeuePartieClicked(View source) {
		// signalServer runs before NEXT_MATCH, the same order the restart menu item uses before
		// RESTART_GAME.
		signalServer();
		sendToServer(NEXT_MATCH);
		Statistics.instance.gameStarted();
	}

	@Override
	protected void onStart() {
		super.onStart();

		/* holt die Konfiguration aus den Preferences. */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sleepDelay = Integer.parseInt(prefs.getString("guiSleep", "500"));
		sleepAfterTrickDelay = Integer.parseInt(prefs.getString("guiSleepNachStich", "0"));
		gameView.dimUnplayable = prefs.getBoolean("hilightPlayableCards", true);
		gameView.highlightBestCard = prefs.getBoolean("hilightBestCardOnTable", true);
		gameView.showScore = prefs.getBoolean("showTischKartenPunkte", true);
		gameView.hoverEnabled = prefs.getBoolean("doubleTapPlayCard", false);
		gameView.showStacks = prefs.getBoolean("showStiche", true);
		// Only the value rtl mirrors the card fan; a missing preference gives null and leaves the
		// fan unmirrored.
		gameView.mirrored = "rtl".equals(prefs.getString("fächerrichtung", null));
		// Changing the sort order takes effect only after the hand is sorted again, which is why
		// sortHand follows.
		CardSortOrder.descending = "Asto6".equals(prefs.getString("kartensortierung", null));
		game.sortHand();

		BitmapCache.loadCardSet(this, prefs.getString("cardset", "french"));

		// On an existing connection only STATUS is sent; name, rating and match setup run only
		// after a fresh connect.
		if (ServerConnection.isConnected()) {
			sendStatus();
		} else {
			ServerConnection.connect();
			String username = prefs.getString("username", "");
			if ("".equals(username)) {
				username = getResources().getString(R.string.pref_ui_username_default);
			}
			// Only changes are sent; lastUsername starts as null, so the first connect always
			// sends the name.
			if (!username.equals(lastUsername)) {
				sendToServer(PLAYER_NAME, username);
				lastUsername = username;
			}
			int kiRating;
			try {
				// A missing or non-numeric rating becomes 0.
				kiRating = Integer.parseInt(prefs.getString("showCardRating", "0"));
			} catch (Exception e) {
				kiRating = 0;
			}
			if (kiRating != lastKiRating) {
				sendToServer(SHOW_KI_VALUES, kiRating);
				lastKiRating = kiRating;
			}

			/*
			 * Ohne laufende Partie: bei genau einer gespeicherten Partie wird der
			 * Benutzer gefragt, ob er sie fortsetzen will; mehrere gespeicherte Dateien
			 * werden alle geloescht.
			 */
			if (game.matchName == null) {
				File[] ff = Session.dataDirectory.listFiles();
				// Example: with two saved files both are deleted and ff becomes empty, so a new
				// match starts; with exactly one, the dialog lets SessionFileListener resume it or
				// DeleteFileListener remove it.
				if (ff.length > 1) {
					for (File f : ff) {
						f.delete();
					}
					ff = new File[0];
				}
				if (ff.length == 1) {
					File f = ff[0];
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.saved_game_title);
					builder.setMessage(R.string.saved_game_msg);
					builder.setPositiveButton(R.string.saved_game_yes, new SessionFileListener(this, f));
					builder.setNegativeButton(R.string.saved_game_no, new DeleteFileListener(this, f));
					builder.show();
				} else {
					// No saved game: a new match is created from the preferences.
					startMatch();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving without confirmation is allowed only once the match is over. Otherwise a dialog
		// asks first.
		if (game.matchOver) {
			this.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_onBackPressed_titel);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.dialog_onBackPressed_msg);
			// Only a positive button is set; leaving is handled by ExitGameListener.
			builder.setPositiveButton(R.string.dialog_onBackPressed_positiv, new ExitGameListener(this));
			builder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Statistics.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Statistics.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Android destroys the activity without finishing it on a configuration change, so the
		// connection stays open then; only a real finish sends BYE and disconnects.
		if (this.isFinishing()) {
			sendToServer(BYE);
			ServerConnection.disconnect();
		}
		Statistics.flushPlayTime();
		gameView.recycleBuffer();

		ReceivedLinesThread serverThread = this.serverThread;
		this.serverThread = null;
		serverThread.interrupt();
	}

	/**
	 * verarbeitet eine vom Server empfangene Nachricht und aktualisiert die
	 * Anzeige.
	 */
	static void processMessage(GameActivity activity, Message2 msg) {
		if (VersionChecker.isDevelop) {
			Log.d("garsatorJass", "JassServer --> " + msg.toString());
		}
		// GameState applies the message first; handled tells whether it recognized it, and
		// unrecognized messages reaching the lower branch are shown as raw text.
		boolean handled = activity.game.handleMessage(msg);
		MessageType type = msg.type;
		if (type == WYS_ZEIGEN) {
			if (activity.wysDialog == null) {
				activity.wysDialog = new ShowCardsDialog(activity);
			}
			activity.wysDialog.showPlayedCards(msg);
			activity.wysDialog.show();
		} else if (type == PUNKTE) {
			// Seat parity gives the team: even seats are team 0, odd seats team 1; e.g. ownSeat 3
			// shows getScore(1) as own points and getScore(0) as the opponents'.
			int team = activity.game.ownSeat & 1;
			((TextView) activity.findViewById(R.id.kleineJassTafelPunkteDeinTeam)).setText("" + activity.game.getScore(team));
			((TextView) activity.findViewById(R.id.kleineJassTafelPunkteGegner)).setText("" + activity.game.getScore(1 - team));
		} else if (type == JASSTAFEL) {
			activity.startJassTafel();
		} else if (type != PONG) {
			if (type == THINKING) {
				if (VersionChecker.isDevelop) {
					activity.showToast("Thinking... Please wait");
				}
			} else if (type == LEAVING) {
				activity.showToast(msg.toString());
			} else {
				if (type == BEDANKEN) {
					// The result dialog compares the winning team in argument 0 with the player's
					// team, records the outcome in Statistics and then still reaches the button
					// update below.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.dialog_bedanken_title);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					int team = activity.game.ownSeat & 1;
					int winnerTeam = msg.getInt(0);
					builder.setMessage(team == winnerTeam ? R.string.dialog_bedanken_eigen : R.string.dialog_bedanken_gegner);
					builder.setPositiveButton(R.string.dialog_bedanken_button, new ContinueGameListener(activity));
					builder.show();
					Statistics.instance.gameFinished(team == winnerTeam);
				} else if (type == INFO) {
					if (VersionChecker.isDevelop) {
						activity.showToast(msg.getString(0));
					}
					// INFO returns here in every build, skipping the button and view update.
					return;
				}
				if (type == ERROR) {
					activity.showToast(msg.getString(0));
				} else if (type == FREEZE) {
					activity.showToast(activity.getResources().getString(R.string.freeze_toast));
				} else if (!handled) {
					activity.showToast(msg.toString());
				} else {
					// All three buttons are hidden first. Then "new match" is shown once
					// matchOver is set; otherwise "next game" and "save" are shown when the game
					// is finished.
					activity.nextGameButton.setVisibility(View.GONE);
					activity.saveButton.setVisibility(View.GONE);
					activity.newGameButton.setVisibility(View.GONE);
					if (activity.game.matchOver) {
						activity.newGameButton.setVisibility(View.VISIBLE);
					} else if (activity.game.roundOver) {
						activity.nextGameButton.setVisibility(View.VISIBLE);
						activity.saveButton.setVisibility(View.VISIBLE);
					}
					activity.gameView.invalidate();
					activity.sprechblaseOverlay.invalidate();
				}
			}
		}
	}

	public final boolean isPaused() {
		return this.paused;
	}

	/**
	 * setzt Lock-Variable {@link #serverLock} und ruft {@link Object#notify()} auf
	 * dem Objekt auf.
	 */
	public final void signalServer() {
		// notify needs the monitor, hence the synchronized block; the flag keeps the signal even
		// if no thread is waiting at that moment.
		synchronized (serverLock) {
			serverLock.set(true);
			serverLock.notify();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Items 1, 2 and 4 exist only in development builds; item 3 opens the preferences in every
		// build.
		if (VersionChecker.isDevelop) {
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.game_menu_repeat);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.game_menu_mark);
			menu.add(Menu.NONE, 4, Menu.NONE, "Test");
		}
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.game_menu_prefs);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: {

			this.signalServer();
			// Clearing matchOver makes a back press ask for confirmation again, and it hides the
			// "new match" button on the next handled message.
			this.game.matchOver = false;
			this.sendToServer(RESTART_GAME);
			break;
		}
		case 2: {
			sendToServer(MARK, "bla bla bla");
			break;
		}
		case 3: {
			this.startActivity(new Intent(this, GuiPrefActivity.class));
			break;
		}
		case 4: {
			long time = System.nanoTime();
			time = (System.nanoTime() - time);
			System.out.println("Time: " + (time / 1000 / 1000.) + " ms");
			
			// The field and the shared instance are replaced together before STATUS is requested.
			this.game = new GameState();
			GameState.setInstance(game);
			this.signalServer();
			sendStatus();
			break;
		}

		default: {
			break;
		}
		}
		return true;
	}

	final void startMatch() {
		if (game.matchName != null) {
			// A running match is left before a new one is created.
			sendToServer(LEAVE_MATCH);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String trumpf = prefs.getString("trumpf", null);
		String obenabe = prefs.getString("obenabe", null);
		String undeufe = prefs.getString("undeufe", null);
		String slalom = prefs.getString("slalom", null);

		StringBuilder matchConfig = new StringBuilder();
		matchConfig.append("SA=");
		// trumpf holds one character per suit in Suit.all, read at the suit's ordinal; each entry
		// is name*value followed by a comma, so the SA list keeps a trailing comma.
		if (trumpf.length() > 0) {
			for (Suit s : Suit.all) {
				char c = trumpf.charAt(s.ordinal());
				matchConfig.append(s.name()).append('*').append(c).append(',');
			}
		}
		if (obenabe.length() > 0) {
			matchConfig.append("Obenabe*").append(obenabe).append(",");
		}
		if (undeufe.length() > 0) {
			matchConfig.append("Undeufe*").append(undeufe).append(",");
		}
		if (slalom.length() > 0) {
			matchConfig.append("Slalom*").append(slalom).append(",");
		}

		// The SA list comes first, WYS is added only when non-empty, and ZIEL, KI, TNS and TVH
		// always follow in this order.
		ArrayList<Object> config = new ArrayList<Object>();
		config.add(matchConfig.toString());

		String spielweise = prefs.getString("wys", null);
		if (spielweise.length() > 0) {
			config.add("WYS=" + spielweise);
		}
		config.add("ZIEL=" + prefs.getString("zielPunkte", null));
		config.add("KI=" + prefs.getString("kiSpielstärke", null));
		config.add("TNS=" + prefs.getString("trumpfNachSchieben", null));
		config.add("TVH=" + prefs.getString("trumpfVorhand", null));

		// toArray() is passed as the varargs array itself, so each config entry becomes a separate
		// message argument.
		sendToServer(CREATE_MATCH, config.toArray());
		sendToServer(START_MATCH);
		Statistics.instance.gameStarted();
	}

	public void buttonKleineJassTafelClicked(View source) {
		startJassTafel();
	}

	public final void startJassTafel() {
		Intent intent = new Intent(this, JassTafelActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * sendet eine Nachricht an den Server.
	 */
	static void sendToServer(MessageType type, Object... args) {
		Message2 msg = new Message2(type, args);
		if (VersionChecker.isDevelop) {
			Log.d("garsatorJass", "JassServer <-- " + msg);
		}
		// Static, so it needs no activity instance; ServerConnection does the actual sending.
		ServerConnection.sendMessage(msg);
	}

	public static void sendStatus() {
		sendToServer(MessageType.STATUS);
	}

	public final void onIndicatorSelected(Object indicatorTag) {
		// The schieben tag sends GESCHOBEN; any other String tag is sent as the chosen game type,
		// and tags of other types send nothing.
		if (indicatorTag == "TAG_INDICATOR_SCHIEBEN") {
			sendToServer(GESCHOBEN);
		} else {
		    if (indicatorTag instanceof String) {
                sendToServer(MessageType.SPIELART, indicatorTag.toString());
            }
		}
		// In every case the revealed cards are hidden again and the view is redrawn.
		this.game.cardsRevealed = false;
		gameView.invalidate();
	}

	public final void onCardSelected(Card card) {
		// Only cards contained in playableCards are sent; taps on other cards do nothing.
		if (game.playableCards.containsKey(card)) {
			sendToServer(MessageType.KARTE, card);
			this.game.cardsRevealed = false;
			gameView.invalidate();
		}
	}

	private void showToast(String message) {
		// Toasts appear only while the game view is shown and its window has focus, so messages
		// arriving while a dialog or another activity is in front are dropped.
		if (gameView != null && gameView.isShown() && gameView.hasWindowFocus()) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
}
