/*
 * Dialog button handler that opens InfoActivity and then turns off the market reminder for good,
 * since the threshold is set to Integer.MAX_VALUE and saved.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class WelcomeInfoResetListener implements DialogInterface.OnClickListener {
	WelcomeInfoResetListener(WelcomeActivity activity, Statistics statistics) {
		this.activity = activity;
		this.statistics = statistics;
	}

	public final void onClick(DialogInterface dialog, int which) {
		InfoActivity.start(activity);
		statistics.disableMarketReminder();
	}

	final WelcomeActivity activity;
	private final Statistics statistics;
}
