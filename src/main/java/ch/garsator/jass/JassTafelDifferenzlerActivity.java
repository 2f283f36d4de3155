/*
 * Reuses the jass_tafel layout but shows only the Differenzler board, hiding both other boards and
 * the toggle button. The board is filled with generated sample data in onPostCreate, after the
 * content view is set, rather than with game state.
 */
package ch.garsator.jass;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class JassTafelDifferenzlerActivity extends Activity {

    JassTafelDifferenzlerView differenzlerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jass_tafel);

        // The view behind this id is cast to the abstract JassTafelDifferenzlerView, so the layout
        // must place a concrete subclass there.
        differenzlerView = (JassTafelDifferenzlerView) findViewById(R.id.jassTafelDifferenzler);
        JassTafelView jassStyleView = (JassTafelView) findViewById(R.id.jassTafelJassStyle);
        JassTafelView tableStyleView = (JassTafelView) findViewById(R.id.jassTafelTableStyle);
        Button btn = (Button) findViewById(R.id.jassTafelToggleButton);

        differenzlerView.setVisibility(View.VISIBLE);
        jassStyleView.setVisibility(View.GONE);
        tableStyleView.setVisibility(View.GONE);
        btn.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        differenzlerView.fillSampleData();
    }

}
