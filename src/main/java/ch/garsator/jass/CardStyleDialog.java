/*
 * Lets the player toggle three card display settings and previews them as a fanned hand. The
 * constructor reads the card set, fan direction and sort order from default shared preferences.
 * Each of the three buttons flips one setting through its listener and redraws the preview, and
 * onDismiss writes all three settings back. The sort order lives in the static
 * CardSortOrder.descending, so toggling it takes effect everywhere at once, not only in this
 * dialog.
 */
package ch.garsator.jass;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

import ch.garsator.jass.ai.Card;

public final class CardStyleDialog extends Dialog implements DialogInterface.OnDismissListener {

	public CardStyleDialog(Context context) {
		super(context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		germanCards = pref.getString("cardset", "french").equals("german");
		rightToLeft = "rtl".equals(pref.getString("fächerrichtung", "ltr"));
		// Assigns the shared static directly, before any button is pressed; only the stored value
		// Asto6 selects descending.
		CardSortOrder.descending = "Asto6".equals(pref.getString("kartensortierung", "6toAs"));
		setContentView(R.layout.faecher_style_dialog);
		setTitle(R.string.pref_ui_kartendarstellung);
		Button leftRight = (Button) findViewById(R.id.buttonFaecherLeftRight);
		leftRight.setOnClickListener(new CardStyleLeftRightListener(this));
		Button asSechs = (Button) findViewById(R.id.buttonFaecherAsSechs);
		asSechs.setOnClickListener(new CardStyleSortListener(this));
		Button bilder = (Button) findViewById(R.id.buttonFaecherKartenbilder);
		bilder.setOnClickListener(new CardStylePicturesListener(this));
		setOnDismissListener(this);
		updatePreview();
	}

	final void updatePreview() {
		String cardSetName = germanCards ? "german" : "french";
		BitmapCache.loadCardSet(getContext(), cardSetName);
		// The bitmap is the one static instance cached by ShowCardsDialog, so it is cleared below
		// and redrawn from scratch on each call.
		Bitmap bitmap = ShowCardsDialog.getScreenBitmap(getWindow());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0, PorterDuff.Mode.SRC);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		Matrix m = new Matrix();
		ArrayList cards = new ArrayList();
		cards.add(Card.byLabel("ED"));
		cards.add(Card.byLabel("S8"));
		cards.add(Card.byLabel("H6"));
		cards.add(Card.byLabel("HZ"));
		cards.add(Card.byLabel("HB"));
		cards.add(Card.byLabel("HD"));
		cards.add(Card.byLabel("HA"));
		cards.add(Card.byLabel("KD"));
		cards.add(Card.byLabel("KK"));
		Collections.sort(cards, CardSortOrder.standardOrder);
		int n = cards.size();
		// For the nine cards the start angle is -90 × 8 / 8 = -90 degrees; with 22.5 per step the
		// last card lands at +90, a half circle.
		float angle = -90.0f * (n - 1) / 8;
		float delta = 22.5f;
		final float radius = 1.1f * BitmapCache.lastHeight;
		// Right to left mirrors the fan: it starts at +90, steps backwards and walks the list from
		// its end.
		if (rightToLeft) {
			angle = -angle;  // flipH
			delta = -delta;  // flipH
		}
		for (int c = 0; c < n; c++) {
			Card card;
			if (rightToLeft) {
				card = (Card) cards.get(n - 1 - c);  // flipH
				// The anchor moves from a third to two thirds of the card width, mirroring the
				// pivot point horizontally.
				m.setTranslate(BitmapCache.lastWidth * -2 / 3, -radius);
			} else {
				card = (Card) cards.get(c);
				m.setTranslate(-BitmapCache.lastWidth / 3, -radius);
			}
			m.postScale(width / 2 / radius, width / 2 / radius);
			m.postRotate(angle);
			angle += delta;
			// Moves the fan's pivot to the horizontal center, width / 10 above the bottom edge.
			m.postTranslate(width / 2, height - width / 10);

			Bitmap tile = BitmapCache.getCardBitmap(getContext(), card);
			canvas.drawBitmap(tile, m, p);
		}

		ImageView image = (ImageView) findViewById(R.id.imageViewPreviewFaecher);
		image.setImageBitmap(bitmap);
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("cardset", germanCards ? "german" : "french");
		ed.putString("fächerrichtung", rightToLeft ? "rtl" : "ltr");
		ed.putString("kartensortierung", CardSortOrder.descending ? "Asto6" : "6toAs");
		ed.commit();
	}

	boolean rightToLeft = false;
	boolean germanCards = false;
}
