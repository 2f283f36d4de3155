/*
 * Routes touches on the table to its gesture detector first and passes only events the detector
 * does not consume on to the scroll view, so taps and flings take precedence over scrolling.
 */
package ch.garsator.jass;

import android.view.MotionEvent;
import android.view.View;

final class TableStyleTouchListener implements View.OnTouchListener {

  TableStyleTouchListener(JassTafelTableStyleView tableView) {
    this.tableView = tableView;
  }

  final JassTafelTableStyleView tableView;

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    boolean result = tableView.gestureDetector.onTouchEvent(event);
    if (!result) {
      result = tableView.scrollView.onTouchEvent(event);
    }
    return result;
  }

}
