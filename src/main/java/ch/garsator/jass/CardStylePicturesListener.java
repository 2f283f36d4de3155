/*
 * Toggles between German and French card pictures and redraws; the choice reaches preferences only
 * on dismissal.
 */
package ch.garsator.jass;

import android.view.View;

final class CardStylePicturesListener implements View.OnClickListener {

	CardStylePicturesListener(CardStyleDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		dialog.germanCards = !dialog.germanCards;
		dialog.updatePreview();
	}

	final CardStyleDialog dialog;
}
