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
	final void updateScores(int zielPunkte, int[] punkteGemeinsam, int[] wysGemeinsam, int[] punkteV, int[] wysV, int vorhand) {
		((TextView)findViewById(R.id.zielPunkteTabelle)).setText(""+zielPunkte);
		// The row count comes from wysGemeinsam, so the other three arrays must be at least that
		// long.
		for(int i = 0; i<wysGemeinsam.length ; i++) {
			// vorhand 0 puts the first points/wys pair in the left columns; any other value swaps
			// the two pairs.
			if(vorhand==0) {
				addRow(punkteGemeinsam[i], wysGemeinsam[i], punkteV[i], wysV[i], i+1);
			} else {
				addRow(punkteV[i], wysV[i], punkteGemeinsam[i], wysGemeinsam[i], i+1);
			}
		}
		final int[] ownPoints, ownWys, enemyPoints, enemyWys;
		ownPoints = (vorhand==0) ? punkteGemeinsam : punkteV;
		ownWys = (vorhand==0) ? wysGemeinsam : wysV;
		enemyPoints = (vorhand==0) ? punkteV : punkteGemeinsam;
		enemyWys = (vorhand==0) ? wysV : wysGemeinsam;
		((AutofitTextView)findViewById(R.id.totalWysEigen)).setText(""+JassTafelActivity.sumArray(ownPoints));
		((AutofitTextView)findViewById(R.id.totalPunkteEigen)).setText(""+JassTafelActivity.sumArray(ownWys));
		((AutofitTextView)findViewById(R.id.totalWysGegner)).setText(""+JassTafelActivity.sumArray(enemyPoints));
		((AutofitTextView)findViewById(R.id.totalPunkteGegner)).setText(""+JassTafelActivity.sumArray(enemyWys));
		((AutofitTextView)findViewById(R.id.totalSummeEigen)).setText(""+JassTafelActivity.sumArray(JassTafelActivity.addArrays(ownPoints, ownWys)));
		((AutofitTextView)findViewById(R.id.totalSummeGegner)).setText(""+JassTafelActivity.sumArray(JassTafelActivity.addArrays(enemyPoints, enemyWys)));
		
		// Posted with a 200 ms delay rather than run at once, so the rows just added can be laid
		// out first.
		scrollView.postDelayed(new ScrollToBottomTask(this), 200);
	}

	/**
	 * Zero points show as an empty cell. Both wys cells are filled when either side has a bonus,
	 * so a 0 stays visible next to the other side's wys. rowNum is 1-based.
	 */
	private void addRow(int pointsV, int wysV, int pointsH, int wysH, int rowNum) {
		boolean bonus = wysV + wysH > 0;
		TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.jass_tafel_tablestyle_rowtemplate, null);
		((TextView)row.getChildAt(0)).setText(pointsV!=0 ? ""+pointsV : "");
		((TextView)row.getChildAt(1)).setText(bonus ? ""+wysV : "");
		((TextView)row.getChildAt(2)).setText(""+rowNum);
		((TextView)row.getChildAt(3)).setText(bonus ? ""+wysH : "");
		((TextView)row.getChildAt(4)).setText(pointsH!=0 ? ""+pointsH : "");
		body.addView(row);
	}
}
