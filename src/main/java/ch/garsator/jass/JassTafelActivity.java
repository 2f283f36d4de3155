/*
 * Shows the game state on one of two score-board views from the jass_tafel layout, chosen by the
 * tafelStyle preference ("jass" by default). A button flips that preference and rebuilds the
 * screen. The class also holds two static array helpers the board views use for point totals.
 */
package ch.garsator.jass;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

public class JassTafelActivity extends Activity {

    /**
     * jassView holds whichever board is currently shown and tableView the hidden one;
     * onToggleButtonClick checks jassView's type to choose the opposite style.
     */
    JassTafelView jassView;
    JassTafelView tableView;

    public void onToggleButtonClick(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        if(jassView instanceof JassTafelJassStyleView)
            editor.putString("tafelStyle", "table");
        else
            editor.putString("tafelStyle", "jass");
        // commit writes synchronously, so the onCreate call right after already reads the new
        // style. Calling onCreate and onPostCreate directly re-inflates the layout and redraws the
        // game state without restarting the activity.
        editor.commit();
        this.onCreate(null);
        this.onPostCreate(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jass_tafel);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean jassStyle = "jass".equals(prefs.getString("tafelStyle", "jass"));
        if(jassStyle) {
            jassView = (JassTafelView) findViewById(R.id.jassTafelJassStyle);
            tableView = (JassTafelView) findViewById(R.id.jassTafelTableStyle);
        }
        else {
            jassView = (JassTafelView) findViewById(R.id.jassTafelTableStyle);
            tableView = (JassTafelView) findViewById(R.id.jassTafelJassStyle);
        }
        jassView.setVisibility(View.VISIBLE);
        tableView.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        jassView.showGameState(GameState.getInstance(this));
    }

    /**
     * Erstellt und gibt ein neues int-Array zurück, das aus der elementweisen
     * Addition der beiden übergebenen Arrays bestimmt wird.
     *
     * @param arr1
     *            Input Array 1
     * @param arr2
     *            Input Array 2
     * @return elementweise Summe der Input Arrays: arr[i] = arr1[i] + arr2[i]
     */
    static int[] addArrays(int[] arr1, int[] arr2) {
        // The result length comes from arr1, so arr2 must be at least as long. Example: {1, 2} and
        // {3, 4} give {4, 6}.
        int[] sum = new int[arr1.length];
        for (int i = 0; i < arr1.length; ++i)
            sum[i] = arr1[i] + arr2[i];
        return sum;
    }

    static int sumArray(int[] arr) {
        // An empty array sums to 0.
        int sum = 0;
        for (int i = 0; i < arr.length; ++i)
            sum += arr[i];
        return sum;
    }

}
