/*
 * On a button click, dismisses the trump dialog, then passes the button's tag string to the
 * activity's onIndicatorSelected.
 */
package ch.garsator.jass;

import android.view.View;

final class TrumpfClickListener implements View.OnClickListener {
	final TrumpfDialog dialog;
	
	TrumpfClickListener(TrumpfDialog dialog){
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick (View v) {
		dialog.dismiss();
		Object tag = v.getTag();
		dialog.activity.onIndicatorSelected(tag);
	}
}
