/*
 * Builds the Differenzler points dialog in code as a number pad: a label, a white display box
 * starting at "0", and a table of buttons three per row. Every button, including delete and OK,
 * shares the same NumberPadListener and carries an Integer tag; what a press does is decided in
 * that listener. selectedValue and valueView hold the current entry and are package-visible.
 */
package ch.garsator.jass;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public final class DifferenzlerPointsDialog extends Dialog {

  private DifferenzlerActivity activity;

  /**
   * Display density used to turn dp sizes into pixels, e.g. 65 * 2.0 = 130 px.
   */
  private float density;

  int selectedValue = 0;
  TextView valueView;

  /**
   * Index equals the digit; index 0 is filled last, in the bottom row.
   */
  Button[] digitButtons = new Button[10];

  private final View.OnClickListener digitClickListener = new NumberPadListener(this);

  public DifferenzlerPointsDialog(DifferenzlerActivity activity) {
    super(activity);
    this.activity = activity;
    density = activity.getResources().getDisplayMetrics().density;

    setTitle(R.string.dialog_differenzler_punktewahl);
    // Clearing FLAG_DIM_BEHIND keeps the activity behind at full brightness.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    final TableLayout layout = new TableLayout(activity);
    setContentView(layout);

    final TextView maxLabel = new TextView(activity);
    maxLabel.setText(R.string.dialog_differenzler_maximum);
    maxLabel.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
    layout.addView(maxLabel);

    valueView = new TextView(activity);
    valueView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
    valueView.setText("0");
    valueView.setTextSize(25);
    valueView.setBackgroundColor(0xffffffff);
    valueView.setTextColor(0xff000000);
    valueView.setHeight((int) (35 * density));
    valueView.setPadding((int) (7 * density), (int) (2 * density), (int) (7 * density), (int) (2 * density));
    final TableLayout valueLayout = new TableLayout(activity);
    // Horizontal padding is rounded rather than truncated: density 1.5 gives 6.75, stored as 7 px.
    valueLayout.setPadding((int) Math.round(4.5 * density), (int) (7 * density), (int) Math.round(4.5 * density),
        (int) (7 * density));
    valueLayout.addView(valueView);
    layout.addView(valueLayout);

    // Digit buttons 1-9, three per row
    TableRow row = newRow(layout, null);
    // newRow starts a new row only when the current one holds three children, so i=4 and i=7 each
    // open a row.
    for (int i = 1; i < digitButtons.length; i++) {
      row = newRow(layout, row);
      digitButtons[i] = createDigitButton(row, Integer.valueOf(i));
    }

    // Last row: 0, delete (tag -1) and OK (tag -2)
    final TableRow okRow = newRow(layout, row);
    // The row with 7, 8 and 9 is full, so newRow has opened okRow for 0, delete and OK.
    digitButtons[0] = createDigitButton(okRow, Integer.valueOf(0));
    // The delete icon is decoded again each time a dialog is built.
    BitmapCache.loadDeleteButton(activity);
    final ImageButton deleteButton = new ImageButton(this.activity);
    deleteButton.setImageBitmap(BitmapCache.deleteButtonBitmap);
    deleteButton.setMinimumWidth((int) (65 * density));
    deleteButton.setMinimumHeight((int) (65 * density));
    deleteButton.setOnClickListener(digitClickListener);
    deleteButton.setTag(Integer.valueOf(-1));
    okRow.addView(deleteButton);
    final Button okButton = createDigitButton(okRow, Integer.valueOf(-2));
    okButton.setText("OK");
  }

  /**
   * Reuses currentRow unless it is null or already holds three views; otherwise appends a new row
   * to layout and returns it.
   */
  private TableRow newRow(TableLayout layout, TableRow currentRow) {
    if (currentRow == null || currentRow.getChildCount() >= 3) {
      currentRow = new TableRow(activity);
      layout.addView(currentRow);
    }
    return currentRow;
  }

  /**
   * The label is the tag's string form, so the OK button shows "-2" until the caller sets its
   * text.
   */
  private Button createDigitButton(ViewGroup rowLayout, Integer digit) {
    final Button button = new Button(activity);
    button.setText("" + digit);
    button.setTextSize(25);
    button.setWidth((int) (65 * density));
    button.setHeight((int) (65 * density));
    button.setOnClickListener(digitClickListener);
    button.setTag(digit);
    rowLayout.addView(button);
    return button;
  }

}
