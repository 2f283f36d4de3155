/*
 * Passes taps on the game view to handleTap, and turns a fast leftward fling into opening the Jass
 * board of the hosting GameActivity.
 */
package ch.garsator.jass;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GameViewGestureListener extends GestureDetector.SimpleOnGestureListener {
	final GameView view;

	GameViewGestureListener (GameView view) {
		super();
		this.view = view;
	}

	@Override
	public final boolean onSingleTapUp (MotionEvent event) {
		view.handleTap(event);
		return true;
	}

	/**
	 * Example: velocities -1500 and 300 open the board; -1500 and -1600 do not, because the
	 * vertical speed is larger.
	 */
	@Override
	public final boolean onFling (MotionEvent down, MotionEvent up, float velocityX,
			float velocityY) {
		// fast, mainly horizontal swipe to the left
		if (velocityX < -1200 && Math.abs(velocityX) > Math.abs(velocityY)) {
			((GameActivity) view.getContext()).startJassTafel();
		}

		return true;
	}
}
