/*
 * Base for score-board views. showGameState unboxes the four score lists from a GameState, reduces
 * the own seat to a team bit and hands everything to the subclass's updateScores. Every touch goes
 * to a gesture detector built at construction, and the view claims the whole gesture.
 */
package ch.garsator.jass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TableLayout;

import java.util.List;

public abstract class JassTafelView extends TableLayout {
	GestureDetector gestureDetector;

	public JassTafelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new JassTafelGestureListener(this));
	}

	abstract void updateScores(int zielPunkte, int[] wysV, int[] punkteV, int[] wysH, int[] punkteH, int ownTeam);
	
	protected final void showGameState(GameState gameState) {
		int[] intWysV = toIntArray(gameState.wysA);
		int[] intPointsV = toIntArray(gameState.pointsA);
		int[] intWysH = toIntArray(gameState.wysB);
		int[] intPointsH = toIntArray(gameState.pointsB);
		int zielPunkte = gameState.zielPunkte;
		// Seats 0 and 2 give team 0, seats 1 and 3 give team 1; for example seat 3 gives 3 & 1 =
		// 1.
		final int ownTeam = gameState.ownSeat & 1;
		updateScores(zielPunkte, intWysV, intPointsV, intWysH, intPointsH, ownTeam);
	}

	private static int[] toIntArray(List<Integer> list) {
		int[] ret = null;
		if(list!=null) {
			ret = new int[list.size()];
			for(int i = 0 ; i < list.size() ; i++) {
				ret[i] = list.get(i);
			}
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		gestureDetector.onTouchEvent(evt);
		return true;
	}
}
