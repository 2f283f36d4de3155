/*
 * Shows one player's declared cards as a fan, with a title for the seat and a points line.
 * showPlayedCards reads a message whose first three arguments are the absolute seat, the points
 * and the card list. drawCards paints into a single bitmap that is shared as a static with
 * CardStyleDialog. Any dismissal signals the server through the activity.
 */
package ch.garsator.jass;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.Display;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.net.Message2;

public final class ShowCardsDialog extends Dialog implements DialogInterface.OnDismissListener {

	public ShowCardsDialog(GameActivity activity) {
		super(activity);
		this.activity = activity;
		setContentView(R.layout.wys_zeigen_dialog);
		setOnDismissListener(this);
		Button button = (Button) findViewById(R.id.wysZeigenButton);
		button.setOnClickListener(new ShowCardsDismissListener(this));
	}

	public final void showPlayedCards(Message2 message) {
		GameState state = activity.game;
		// Minus binds before & 3, so the seat wraps to 0..3 relative to ownSeat. For example,
		// 1 - 3 = -2 gives 2. The titles array needs four entries.
		int playerIndex = message.getInt(0) - state.ownSeat & 3;
		String[] titles = getContext().getResources().getStringArray(R.array.dialog_wys_zeigen_titel);
		setTitle(titles[playerIndex]);
		int points = message.getInt(1);
		String score = points + " " + activity.getResources().getString(R.string.dialog_wys_zeigen_punkte);
		// From factor 2 upward, the factor is appended to the points, e.g. "50 … × 3".
		if (state.factor >= 2) {
			score += " \u00D7 " + state.factor;
		}
		((TextView) findViewById(R.id.wysZeigenPunkte)).setText(score);
		// Cards
		ArrayList cards = (ArrayList) message.args[2];
		drawCards(cards);
	}

	private void drawCards(ArrayList cards) {
		Bitmap bitmap = getScreenBitmap(getWindow());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0, PorterDuff.Mode.SRC);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		Matrix m = new Matrix();
		int n = cards.size();
		// fan the cards symmetrically around the vertical axis
		float angle = -90.0f * (n - 1) / 8;
		float delta = 22.5f;
		final float radius = 1.1f * BitmapCache.lastHeight;
		// Each pass reuses m, and setTranslate resets it, so no transform carries over; three
		// cards, for example, get -22.5, 0 and 22.5 degrees.
		for (int c = 0; c < n; c++) {
			m.setTranslate(-BitmapCache.lastWidth / 3, -radius);
			m.postScale(width / 2 / radius, width / 2 / radius);
			m.postRotate(angle);
			angle += delta;
			m.postTranslate(width / 2, height - width / 10);

			Card card = (Card) cards.get(c);
			Bitmap tile = BitmapCache.getCardBitmap(activity, card);
			canvas.drawBitmap(tile, m, p);
		}
		ImageView image = (ImageView) findViewById(R.id.wysZeigenImage);
		image.setImageBitmap(bitmap);
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		activity.signalServer();
	}

	/**
	 * Created once on the first call at 4/5 of the display width and 3/4 of that in height, e.g.
	 * 1000 px gives 800 × 600. Later calls ignore the window, so display changes do not resize it.
	 */
	public static Bitmap getScreenBitmap(Window window) {
		if (cachedBitmap == null) {
			Display d = window.getWindowManager().getDefaultDisplay();
			int side = d.getWidth() * 4 / 5;
			cachedBitmap = Bitmap.createBitmap(side, side * 3 / 4, Bitmap.Config.ARGB_8888);
		}
		return cachedBitmap;
	}

	private GameActivity activity;
	private static Bitmap cachedBitmap;
}
