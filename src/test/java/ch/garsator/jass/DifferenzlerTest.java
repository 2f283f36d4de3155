/*
 * Robolectric tests of the Differenzler screens, each reached from the welcome screen by button
 * text: the points pad dialog, the KeyboardActivity and the JassTafelDifferenzlerActivity board.
 * openDifferenzler and openFrom follow the started intent into a built activity. click idles the
 * main looper after each click, so posted work such as showing a dialog has run before the
 * assertions.
 */
package ch.garsator.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives real drawable sizes and layout positions, which the icon width check
 * and the centred touch rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DifferenzlerTest {

	/** Welcome, button Differenzler: the DifferenzlerActivity it starts. */
	private static DifferenzlerActivity openDifferenzler() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(welcome, welcome.getString(R.string.welcome_differenzler));
		return Robolectric.buildActivity(DifferenzlerActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
	}

	/** Clicks the button with this text in the activity and returns the activity it starts. */
	private static <T extends Activity> T openFrom(Activity from, int textId, Class<T> cls) {
		// Checks the target class before building, so a wrong screen fails here rather than at a
		// missing view.
		click(from, from.getString(textId));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Runs what the click posted to the main thread, such as showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pointsPadTypesDeletesAndCloses() {
		DifferenzlerActivity activity = openDifferenzler();
		click(activity, activity.getString(R.string.differenzler_points));
		DifferenzlerPointsDialog pad = (DifferenzlerPointsDialog) ShadowDialog.getLatestDialog();
		assertTrue(pad.isShowing());
		View root = pad.getWindow().getDecorView();
		// The pad's keys are found by Integer tags: digits by their value, -1 for delete (an image
		// button), -2 for close.
		assertEquals("0", pad.valueView.getText().toString());
		assertTrue(((ImageButton) root.findViewWithTag(-1)).getDrawable().getIntrinsicWidth() > 0);

		root.findViewWithTag(1).performClick();
		root.findViewWithTag(5).performClick();
		assertEquals("15", pad.valueView.getText().toString());
		// After 15 the assertions pin an upper limit: a third digit 7 (157) stays allowed, while 8
		// and 9 (158, 159) are disabled.
		assertTrue(root.findViewWithTag(7).isEnabled());
		assertFalse(root.findViewWithTag(8).isEnabled());
		assertFalse(root.findViewWithTag(9).isEnabled());

		root.findViewWithTag(-1).performClick();
		assertEquals("1", pad.valueView.getText().toString());
		// Deleting the 5 leaves 1, and from there 19 is allowed again.
		assertTrue(root.findViewWithTag(9).isEnabled());

		root.findViewWithTag(-2).performClick();
		// The dismissal is posted, so the looper must run before isShowing turns false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pad.isShowing());
	}

	@Test
	public void keyboardShowsDigitsInChalkFont() {
		KeyboardActivity keyboard = openFrom(openDifferenzler(), R.string.differenzler_keyboard, KeyboardActivity.class);
		keyboard.findViewById(R.id.keyboardButton0).performClick();
		keyboard.findViewById(R.id.keyboardButton7).performClick();

		TextView display = (TextView) keyboard.findViewById(R.id.textView1);
		// A leading zero is kept in the display.
		assertEquals("07", display.getText().toString());
		Typeface chalk = Typeface.createFromAsset(keyboard.getAssets(), "fonts/KreideFont.ttf");
		// The identity check relies on createFromAsset handing back one shared instance per asset
		// path.
		assertSame(chalk, display.getTypeface());
		assertNotSame(Typeface.DEFAULT, display.getTypeface());
	}

	@Test
	public void boardShowsSampleRowsAndTotalsAndTapCloses() {
		JassTafelDifferenzlerActivity board = openFrom(openDifferenzler(), R.string.differenzler_tafel,
				JassTafelDifferenzlerActivity.class);
		// The board is filled with sample rows: 40 table rows and fixed totals for the four seats.
		assertEquals(40, ((TableLayout) board.findViewById(R.id.jassTafelDifferenzlerBody)).getChildCount());
		assertEquals("780", ((TextView) board.findViewById(R.id.totalPunkteSpieler)).getText().toString());
		assertEquals("2380", ((TextView) board.findViewById(R.id.totalPunkteGegnerLinks)).getText().toString());
		assertEquals("3980", ((TextView) board.findViewById(R.id.totalPunkteGegnerGegenueber)).getText().toString());
		assertEquals("5420", ((TextView) board.findViewById(R.id.totalPunkteGegnerRechts)).getText().toString());

		View table = board.findViewById(R.id.jassTafelDifferenzler);
		int[] at = new int[2];
		table.getLocationInWindow(at);
		float x = at[0] + table.getWidth() / 2f, y = at[1] + table.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A press and release 50 ms apart at the table's centre, in window coordinates, since the
		// decor view receives them.
		board.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		board.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(board.isFinishing());
	}
}
