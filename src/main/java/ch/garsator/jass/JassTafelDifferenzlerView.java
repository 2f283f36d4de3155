/*
 * Abstract Differenzler board: subclasses implement populate, and fillSampleData feeds it four
 * generated 40-entry point arrays. Every touch is handed to a GestureDetector built with an
 * ExitGestureListener for this view.
 */
package ch.garsator.jass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TableLayout;

public abstract class JassTafelDifferenzlerView extends TableLayout {

    // Klasse für Gestures
    GestureDetector gestureDetector;

    public JassTafelDifferenzlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ExitGestureListener(this));
    }

    /**
     * The columns hold i, 40+i, 80+i and 120+i, except that p3[38] becomes 0 and p3[39] becomes
     * 157. Their sums are 780, 2380, 3980 and 5420.
     */
    protected final void fillSampleData() {
        int[] ownPoints = new int[40];
        int[] p1 = new int[40];
        int[] p2 = new int[40];
        int[] p3 = new int[40];
        for(int i=0; i<40; i++) {
            ownPoints[i] = i;
            p1[i] = 40+i;
            p2[i] = 80+i;
            p3[i] = 120+i;
        }
        p3[38] = 0;
        p3[39] = 157;
        populate(ownPoints, p1, p2, p3);
    }

    abstract void populate(int[] ownPoints, int[] p1, int[] p2, int[] p3);

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        // Returning true consumes every event, so after the down event the detector keeps
        // receiving the rest of the gesture.
        return true;
    }

}
