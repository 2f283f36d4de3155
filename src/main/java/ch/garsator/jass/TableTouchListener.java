/*
 * Feeds each touch on the board to its gesture detector first, and lets the scroll view handle
 * only the events the detector did not consume.
 */
package ch.garsator.jass;

import android.view.MotionEvent;
import android.view.View;

final class TableTouchListener implements View.OnTouchListener {
	final JassTafelDifferenzlerStyleView view;
	
	TableTouchListener(JassTafelDifferenzlerStyleView view){
		this.view = view;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean retVal = view.gestureDetector.onTouchEvent(event);
		if (!retVal)
			retVal = view.scrollView.onTouchEvent(event);
		return retVal;
	}
}
