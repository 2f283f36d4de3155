/*
 * Shows the Differenzler screen, whose buttons open the keyboard screen, the Differenzler score
 * board or a points entry dialog; each handler takes the clicked view, the form Android requires
 * for click handlers named in a layout.
 */
package ch.garsator.jass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DifferenzlerActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.differenzler);
	}

	public void buttonKeyboardClicked(View source) {
		this.startActivity(new Intent(this, KeyboardActivity.class));
	}

	public void buttonEnterPointsClicked(View source) {
		DifferenzlerPointsDialog dialog = new DifferenzlerPointsDialog(this);
		dialog.show();
	}

	public void buttonDifferenzlerTafelClicked(View source) {
		this.startActivity(new Intent(this, JassTafelDifferenzlerActivity.class));
	}

}
