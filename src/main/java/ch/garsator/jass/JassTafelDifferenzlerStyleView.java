/*
 * Differenzler board that lays out per-trick points of four players as table rows inside a scroll
 * view and writes each player's total below. populate inflates one row per trick from a template,
 * fills the totals, then schedules a scroll to the end.
 */
package ch.garsator.jass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class JassTafelDifferenzlerStyleView extends JassTafelDifferenzlerView {

    ScrollView scrollView;

    private TableLayout tableBody;

    public JassTafelDifferenzlerStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        scrollView = (ScrollView) findViewById(R.id.jassTafelDifferenzlerScrollView);
        // The touch listener is skipped in the layout editor, where isInEditMode is true, and when
        // the layout has no such scroll view.
        if(scrollView != null && !this.isInEditMode())
            scrollView.setOnTouchListener(new TableTouchListener(this));

        tableBody = (TableLayout) findViewById(R.id.jassTafelDifferenzlerBody);
    }

    @Override
    final void populate(int[] ownPoints, int[] p1, int[] p2, int[] p3) {
        // One row per entry of ownPoints, so p1, p2 and p3 must be at least as long. Column 0
        // shows stichNr+1, evaluated as int addition before string concatenation, so index 0 shows
        // "1".
        for(int stichNr=0; stichNr < ownPoints.length; stichNr++) {
            int ptsSpieler = ownPoints[stichNr];
            int ptsGegnerLinks = p1[stichNr];
            int ptsPartner = p2[stichNr];
            int ptsGegnerRechts = p3[stichNr];
            TableRow tr = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.jass_tafel_differenzler_rowtemplate, null);
            ((TextView) tr.getChildAt(0)).setText(stichNr+1+"");
            ((TextView) tr.getChildAt(1)).setText(ptsSpieler+"");
            ((TextView) tr.getChildAt(2)).setText(ptsGegnerLinks + "");
            ((TextView) tr.getChildAt(3)).setText(ptsPartner + "");
            ((TextView) tr.getChildAt(4)).setText(ptsGegnerRechts + "");
            // Each call appends rows to tableBody; nothing removes rows from an earlier call.
            tableBody.addView(tr);
        }
        AutofitTextView atv_c = (AutofitTextView) findViewById(R.id.totalPunkteSpieler);
        atv_c.setText(JassTafelActivity.sumArray(ownPoints) + "");
        AutofitTextView atv_p1 = (AutofitTextView) findViewById(R.id.totalPunkteGegnerLinks);
        atv_p1.setText(JassTafelActivity.sumArray(p1) + "");
        AutofitTextView atv_p2 = (AutofitTextView) findViewById(R.id.totalPunkteGegnerGegenueber);
        atv_p2.setText(JassTafelActivity.sumArray(p2) + "");
        AutofitTextView atv_p3 = (AutofitTextView) findViewById(R.id.totalPunkteGegnerRechts);
        atv_p3.setText(JassTafelActivity.sumArray(p3) + "");
        // Posting with a 200 ms delay gives the added rows time to be laid out before the scroll
        // runs.
        scrollView.postDelayed(new ScrollToBottomRunnable(this), 200);
    }
}
