package ch.garsator.jass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Table-style score sheet. Each updateScores call appends one row per round to the body, then
 * fills the total cells.
 */
public class JassTafelTableStyleView extends JassTafelView {
	private TableLayout body;
	ScrollView scrollView;

	public JassTafelTableStyleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		scrollView = (ScrollView) findViewById(R.id.jassTafelTableStyleScrollView);
		// The touch listener is attached only at runtime, not in the layout editor, and only when
		// the layout has the scroll view.
		if(scrollView!=null && !isInEditMode()) scrollView.setOnTouchListener(new TableStyleTouchListener(this));
		body = (TableLayout) findViewById(R.id.jassTafelTableStyleBody);
	}

	@Override
	final void updateScores(int zielPunkte, int[] wysV, int[] punkteV, int[] wysH, int[] punkteH, int ownTeam) {
		((TextView)findViewById(R.id.zielPunkteTabelle)).setText(""+zielPunkte);
		// The row count comes from punkteV, so the other three arrays must be at least that
		// long.
		for(int i = 0; i<punkteV.length ; i++) {
			// ownTeam 0 puts the first wys/points pair in the left columns; any other value swaps
			// the two pairs.
			if(ownTeam==0) {
				addRow(wysV[i], punkteV[i], wysH[i], punkteH[i], i+1);
			} else {
				addRow(wysH[i], punkteH[i], wysV[i], punkteV[i], i+1);
			}
		}
		final int[] ownWys, ownPoints, enemyWys, enemyPoints;
		ownWys = (ownTeam==0) ? wysV : wysH;
		ownPoints = (ownTeam==0) ? punkteV : punkteH;
		enemyWys = (ownTeam==0) ? wysH : wysV;
		enemyPoints = (ownTeam==0) ? punkteH : punkteV;
		((AutofitTextView)findViewById(R.id.totalWysEigen)).setText(""+JassTafelActivity.sumArray(ownWys));
		((AutofitTextView)findViewById(R.id.totalPunkteEigen)).setText(""+JassTafelActivity.sumArray(ownPoints));
		((AutofitTextView)findViewById(R.id.totalWysGegner)).setText(""+JassTafelActivity.sumArray(enemyWys));
		((AutofitTextView)findViewById(R.id.totalPunkteGegner)).setText(""+JassTafelActivity.sumArray(enemyPoints));
		((AutofitTextView)findViewById(R.id.totalSummeEigen)).setText(""+JassTafelActivity.sumArray(JassTafelActivity.addArrays(ownWys, ownPoints)));
		((AutofitTextView)findViewById(R.id.totalSummeGegner)).setText(""+JassTafelActivity.sumArray(JassTafelActivity.addArrays(enemyWys, enemyPoints)));
		
		// Posted with a 200 ms delay rather than run at once, so the rows just added can be laid
		// out first.
		scrollView.postDelayed(new ScrollToBottomTask(this), 200);
	}

	/**
	 * A zero Wys shows as an empty cell. Both points cells are filled when either side has points,
	 * so a 0 stays visible next to the other side's points. rowNum is 1-based.
	 */
	private void addRow(int wysV, int pointsV, int wysH, int pointsH, int rowNum) {
		boolean points = pointsV + pointsH > 0;
		TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.jass_tafel_tablestyle_rowtemplate, null);
		((TextView)row.getChildAt(0)).setText(wysV!=0 ? ""+wysV : "");
		((TextView)row.getChildAt(1)).setText(points ? ""+pointsV : "");
		((TextView)row.getChildAt(2)).setText(""+rowNum);
		((TextView)row.getChildAt(3)).setText(points ? ""+pointsH : "");
		((TextView)row.getChildAt(4)).setText(wysH!=0 ? ""+wysH : "");
		body.addView(row);
	}
}
