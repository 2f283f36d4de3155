/*
 * Toggles the dialog's fan direction and redraws the preview at once; the value is saved only when
 * the dialog is dismissed.
 */
package ch.garsator.jass;

import android.view.View;

final class CardStyleLeftRightListener implements View.OnClickListener {

	CardStyleLeftRightListener(CardStyleDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		dialog.rightToLeft = !dialog.rightToLeft;
		dialog.updatePreview();
	}

	final CardStyleDialog dialog;
}
