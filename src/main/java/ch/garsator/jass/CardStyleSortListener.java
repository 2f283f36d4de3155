/*
 * Flips the shared static CardSortOrder.descending directly, so it applies at once beyond the
 * dialog, then redraws.
 */
package ch.garsator.jass;

import android.view.View;

final class CardStyleSortListener implements View.OnClickListener {

	CardStyleSortListener(CardStyleDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		CardSortOrder.descending = !CardSortOrder.descending;
		dialog.updatePreview();
	}

	final CardStyleDialog dialog;
}
