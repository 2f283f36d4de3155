/*
 * Scrolls the scroll view of the JassTafelDifferenzlerStyleView it holds to the bottom each time
 * it runs.
 */
package ch.garsator.jass;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
	final JassTafelDifferenzlerStyleView view;
	
	ScrollToBottomRunnable(JassTafelDifferenzlerStyleView view){
		this.view = view;
	}

	@Override
	public final void run() {
		view.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}
}
