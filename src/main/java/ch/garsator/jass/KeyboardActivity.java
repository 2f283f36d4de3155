/*
 * Digit keypad screen. onCreate gives every listed button a chalk font from the assets, a
 * transparent background and white text. The public buttonN(View) methods have the signature
 * Android needs for click handlers named in a layout, and each one appends one digit to the
 * entered text and redraws the display.
 */
package ch.garsator.jass;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class KeyboardActivity extends Activity {
	private TextView displayText;
	private String enteredText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);
		
		// Each id must exist in the keyboard layout, because the loop below casts and styles the
		// result with no null check.
		int[] tastenIds = {
				R.id.keyboardButton0, R.id.keyboardButton1, R.id.keyboardButton2, R.id.keyboardButton3, R.id.keyboardButton4, R.id.keyboardButton5, R.id.keyboardButton6, R.id.keyboardButton7, R.id.keyboardButton8, R.id.keyboardButton9, R.id.keyboardButtonSponge, R.id.keyboardButtonOk,
				R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button00
		};
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KreideFont.ttf");
		for(int taste : tastenIds) {
			Button b = (Button) findViewById(taste);
			b.setTypeface(tf);
			b.setBackgroundColor(Color.TRANSPARENT);
			b.setTextColor(Color.WHITE);
		}
		displayText = (TextView) findViewById(R.id.textView1);
		displayText.setTypeface(tf);
	}
	
	private void appendDigit(int digit) {
		// Concatenating an int appends its decimal digits, so pressing 4 then 2 turns "" into
		// "42"; the text only grows.
		enteredText += digit;
		displayText.setText(enteredText);
	}
	
	public void button0(View view) {
		appendDigit(0);
	}
	public void button1(View view) {
		appendDigit(1);
	}
	public void button2(View view) {
		appendDigit(2);
	}
	public void button3(View view) {
		appendDigit(3);
	}
	public void button4(View view) {
		appendDigit(4);
	}
	public void button5(View view) {
		appendDigit(5);
	}
	public void button6(View view) {
		appendDigit(6);
	}
	public void button7(View view) {
		appendDigit(7);
	}
	public void button8(View view) {
		appendDigit(8);
	}
	public void button9(View view) {
		appendDigit(9);
	}
}
