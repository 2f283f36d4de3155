/*
 * Closes the JassTafelActivity hosting the view on a single tap or on a fast, mostly horizontal
 * fling to the right.
 */
package ch.garsator.jass;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class JassTafelGestureListener extends GestureDetector.SimpleOnGestureListener {

  final JassTafelView view;

  JassTafelGestureListener(JassTafelView view) {
    this.view = view;
  }

  @Override
  public final boolean onSingleTapUp(MotionEvent e) {
    finishActivity();
    return true;
  }

  @Override
  public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean result = false;
    // Velocities are in pixels per second, positive X pointing right: vx 1500 with vy -900 closes;
    // vx -1500 or vx 1000 does not.
    if (velocityX > 1200 && Math.abs(velocityX) > Math.abs(velocityY)) {
      finishActivity();
      result = true;
    }
    return result;
  }

  /**
   * The view's context must be a JassTafelActivity, or the cast throws.
   */
  private void finishActivity() {
    ((JassTafelActivity)view.getContext()).finish();
  }

}
