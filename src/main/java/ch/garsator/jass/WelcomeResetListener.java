/*
 * Dialog button handler that only turns off the market reminder for good by setting its threshold
 * to Integer.MAX_VALUE and saving.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class WelcomeResetListener implements DialogInterface.OnClickListener {
	WelcomeResetListener(WelcomeActivity activity, Statistics statistics) {
		this.activity = activity;
		this.statistics = statistics;
	}

	public final void onClick(DialogInterface dialog, int which) {
		statistics.disableMarketReminder();
	}

	final WelcomeActivity activity;
	private final Statistics statistics;
}
