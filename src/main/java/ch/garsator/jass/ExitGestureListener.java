/*
 * Ends the hosting activity when the user taps once on the view, or flings quickly and mostly
 * horizontally to the right; every other gesture falls through to the defaults of the superclass.
 */
package ch.garsator.jass;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ExitGestureListener extends GestureDetector.SimpleOnGestureListener {
	final JassTafelDifferenzlerView view;

	ExitGestureListener(JassTafelDifferenzlerView parentObject) {
		super();
		view = parentObject;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		finishActivity(); 
		return true;
	}

	/**
	 * A fast fling to the right (mostly horizontal) closes the activity.
	 */
	@Override
	public final boolean onFling(MotionEvent down, MotionEvent up, float speedX, float speedY) {
		boolean consumed = false;
		// Velocities are in pixels per second, and a positive speedX means rightward: speedX 1500
		// with speedY -800 closes, while speedX -1500 does not.
		if (speedX > 1200 && Math.abs(speedX) > Math.abs(speedY)) {
			finishActivity(); 
			consumed = true;
		}
		return consumed;
	}

	private void finishActivity() {
		// The view's context must be that activity, otherwise the cast throws ClassCastException.
		JassTafelDifferenzlerActivity.class.cast(view.getContext()).finish();
	}
}
