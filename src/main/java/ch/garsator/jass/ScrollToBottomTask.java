/*
 * A Runnable that scrolls the table view's scroll view to its bottom when run.
 */
package ch.garsator.jass;

import android.view.View;

final class ScrollToBottomTask implements Runnable {

  ScrollToBottomTask(JassTafelTableStyleView tableView) {
    this.tableView = tableView;
  }

  final JassTafelTableStyleView tableView;

  @Override
  public final void run() {
    tableView.scrollView.fullScroll(View.FOCUS_DOWN);
  }

}
