/*
 * Dialog button handler that dismisses the dialog first, then calls closeWebView on the stored
 * activity.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class WebViewDialogListener implements DialogInterface.OnClickListener {

	WebViewDialogListener(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.closeWebView();
	}

	final WebViewActivity activity;
}
