/*
 * Button handler that dismisses the dialog, which triggers the dialog's onDismiss handling.
 */
package ch.garsator.jass;

import android.view.View;

final class ShowCardsDismissListener implements View.OnClickListener {

	ShowCardsDismissListener(ShowCardsDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		dialog.dismiss();
	}

	final ShowCardsDialog dialog;
}
