/*
 * Handles the number pad of DifferenzlerPointsDialog, building the value digit by digit and
 * disabling digits that would push it past 157.
 */
package ch.garsator.jass;

import android.view.View;
import android.widget.Button;

final class NumberPadListener implements View.OnClickListener {

	NumberPadListener(DifferenzlerPointsDialog pad) {
		this.pad = pad;
	}

	public final void onClick(View v) {
		int t = ((Integer) v.getTag()).intValue();
		// -1: delete last digit, -2: close
		if (t == -1) {
			pad.selectedValue /= 10;
		} else if (t == -2) {
			pad.dismiss();
		} else {
			pad.selectedValue = pad.selectedValue * 10 + t;
		}
		pad.valueView.setText("" + pad.selectedValue);
		for (Button b : pad.digitButtons) {
			int bt = ((Integer) b.getTag()).intValue();
			// For example, at 15 the digit 7 gives 157 and stays enabled, while the digit 8 gives
			// 158 and is disabled.
			boolean valid = pad.selectedValue * 10 + bt <= 157;
			b.setEnabled(valid);
		}
	}

	final DifferenzlerPointsDialog pad;
}
