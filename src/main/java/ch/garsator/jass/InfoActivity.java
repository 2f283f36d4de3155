/*
 * Builds a short HTML text from the app name, VersionChecker.versionName and the market string,
 * and shows it in an info dialog whose OK button is handled by an InfoDialogListener given this
 * activity; start opens it from any activity.
 */
package ch.garsator.jass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

/**
 * Zeigt die Informationen zur App (Name, Version, Hinweis zum Market) in einem Dialog. Der Knopf
 * des Dialogs schliesst die Activity wieder.
 */
public class InfoActivity extends Activity {

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, InfoActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Html.fromHtml below turns the two br tags into a gap between this line and the market
		// text.
		String text = getResources().getString(R.string.app_name) + " " + VersionChecker.versionName;
		text += "<br><br>" + getResources().getString(R.string.infoActivityMarket);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(Html.fromHtml(text));
		builder.setPositiveButton(android.R.string.ok, new InfoDialogListener(this));
		builder.show();
	}
}
