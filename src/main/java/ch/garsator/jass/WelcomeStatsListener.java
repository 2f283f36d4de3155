/*
 * Dialog button handler that postpones the market reminder, doubling the threshold up to 120 and
 * then adding 120, and saves it.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class WelcomeStatsListener implements DialogInterface.OnClickListener {
	WelcomeStatsListener(WelcomeActivity activity, Statistics statistics) {
		this.activity = activity;
		this.statistics = statistics;
	}

	public final void onClick(DialogInterface dialog, int which) {
		statistics.postponeMarketReminder();
	}

	final WelcomeActivity activity;
	private final Statistics statistics;
}
