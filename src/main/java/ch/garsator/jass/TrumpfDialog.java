/*
 * Builds the trump choice dialog from GameState: one icon button per offered game type, laid out
 * in table rows, plus either a push button or a partner notice. Each button's tag carries the game
 * type string, and TrumpfClickListener sends it to the activity on click.
 */
package ch.garsator.jass;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.garsator.jass.ai.Mode;

import java.util.ArrayList;

public final class TrumpfDialog extends Dialog {
	private final View.OnClickListener clickListener = new TrumpfClickListener(this);
	GameActivity activity;

	public TrumpfDialog (GameActivity activity) {
		super(activity);
		this.activity = activity;

		GameState state = activity.game;

		setTitle(R.string.dialog_trumpf_titel);
		// Clearing the dim flag leaves the game behind the dialog undimmed.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		TableLayout layout = new TableLayout(activity);
		setContentView(layout);

		TableRow row = addRowIfFull(layout, null);

		// Each entry in gameTypes is matched by its prefix; the button tag keeps the whole
		// string.
		for (String trumpfCand : (ArrayList<String>) state.gameTypes) {

			// Rows are checked once per game type, so a new row starts when the current one has
			// four or more buttons.
			row = addRowIfFull(layout, row);

			if (trumpfCand.startsWith("ECKE")) {
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.Ecke), trumpfCand);
			}
			if (trumpfCand.startsWith("SCHAUFEL")) {
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.Schaufel), trumpfCand);
			}
			if (trumpfCand.startsWith("HERZ")) {
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.Herz), trumpfCand);
			}
			if (trumpfCand.startsWith("KREUZ")) {
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.Kreuz), trumpfCand);
			}
			if (trumpfCand.startsWith("OBENABE")) {
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.Obenabe), trumpfCand);
			}
			if (trumpfCand.startsWith("UNDEUFE")) {
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.Undeufe), trumpfCand);
			}
			if (trumpfCand.startsWith("SLALOM")) {
				// Slalom yields two buttons that share the suffix; for example, SLALOM2 gives the
				// tags SLALOMOBE2 and SLALOMUNDE2.
				String arg = trumpfCand.substring("SLALOM".length());
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.SlalomObe), "SLALOMOBE"
						+ arg);
				addCardButton(row, (Bitmap) BitmapCache.buttonBitmaps.get(Mode.SlalomUnde), "SLALOMUNDE"
						+ arg);
			}
		}
		// With shoverIndex -1 a push button is offered, added straight to the table layout as its
		// own row; otherwise a notice says the partner pushed.
		if (state.shoverIndex != -1) {
			TextView t = new TextView(activity);
			t.setGravity(Gravity.CENTER);
			t.setText(R.string.dialog_trumpf_partner_schiebt);
			layout.addView(t);
		} else {
			addCardButton(layout, BitmapCache.schiebenButtonBitmap, "TAG_INDICATOR_SCHIEBEN");
		}
	}

	private TableRow addRowIfFull (TableLayout layout, TableRow row) {
		if (row == null || row.getChildCount() >= 4) {
			row = new TableRow(activity);
			layout.addView(row);
		}
		return row;
	}

	private void addCardButton (final ViewGroup layout, final Bitmap bitmap, final String tag) {
		// The last character of the tag becomes the label: ECKE3 shows "× 3", while a tag ending
		// in 1 shows blank spaces.
		String abbreviation = tag.substring(tag.length() - 1);

		final float density = activity.getResources().getDisplayMetrics().density;

		Button b = new Button(activity);
		BitmapDrawable icon = new BitmapDrawable(bitmap);
		icon.setFilterBitmap(true);
		// Sizes are in density-independent units; at density 2 the icon is 80 px square and the
		// button 130 px.
		icon.setBounds(0, 0, (int) (40 * density), (int) (40 * density));
		b.setCompoundDrawables(null, icon, null, null);

		if ("TAG_INDICATOR_SCHIEBEN".equals(tag)) {
			b.setGravity(Gravity.CENTER);
			b.setText(R.string.dialog_trumpf_schieben);
		} else {
			if (!"1".equals(abbreviation)) {
				b.setGravity(Gravity.RIGHT);
				b.setText("× " + abbreviation);
			} else {
				b.setGravity(Gravity.RIGHT);
				b.setText("   ");
			}
		}

		// A negative padding of two thirds of the text size pulls the label up over the icon; for
		// example, 30 px text gives -20 px.
		b.setCompoundDrawablePadding((int) -(b.getTextSize() / 1.5));

		b.setWidth((int) (65 * density));
		b.setHeight((int) (65 * density));
		b.setPadding((int) (6 * density), (int) (4 * density), (int) (6 * density),
				(int) (4 * density));

		b.setOnClickListener(clickListener);
		b.setTag(tag);
		layout.addView(b);
	}
}
