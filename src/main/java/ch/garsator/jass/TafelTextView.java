/*
 * Text view that draws a score as tally-style symbols. The constructors load a font asset and a
 * Denomination from XML attributes, and showNumber builds the symbol string for a count. On each
 * layout the view works out how many symbols fit its width and calls the registered Refreshable
 * when the last shown count no longer fits. getMaxCount exposes that limit.
 */
package ch.garsator.jass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class TafelTextView extends TextView {
	private Denomination numeralStyle;
	/**
	 * maxCount is the most symbols that fit; targetCount is the count last passed to showNumber.
	 */
	private int maxCount = 100, targetCount;
	private Refreshable maxListener;
	public TafelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode())loadTypeface(context, attrs);
		readStyle(context, attrs);
	}
	public TafelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())loadTypeface(context, attrs);
		readStyle(context, attrs);
	}
	
	public final void clear() {
		setText("");
	}

	public final void showNumber(int number, Denomination style) {
		targetCount = number;
		setText(buildNumeral(number, style, true));
	}
	
	public final void setMaxListener(Refreshable listener) {
		maxListener = listener;
	}
	
	private void readStyle(Context context, AttributeSet attrs) {
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TafelTextView);
		// The style is 20 when the attribute is absent.
		final int numeralStyleId = styledAttrs.getInt(R.styleable.TafelTextView_backgroundResource, 20);
		numeralStyle = Denomination.fromValue(numeralStyleId);		
		styledAttrs.recycle();
	}

	private void loadTypeface(Context context, AttributeSet attrs) {
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TafelTextView);
		// The font asset name is read from the attribute declared as
		// TafelTextView_backgroundColor. If loading fails, the error is logged and the default
		// typeface stays.
		String fontAssetName = styledAttrs.getString(R.styleable.TafelTextView_backgroundColor);
		setFontFromAsset(context, fontAssetName);
	    styledAttrs.recycle();
	}

	private boolean setFontFromAsset(Context context, String fontName) {
		Typeface face;
		try {
			face = Typeface.createFromAsset(context.getAssets(), fontName);
		} catch(Exception e) {
			Log.e("View", "Could not get typeface: "+e.getMessage());
			return false;
		}
		this.setTypeface(face);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(numeralStyle!=null) {
			int maxCount = -1;
			final int paddedLayoutWidth = View.MeasureSpec.getSize(getWidth());
			// find how many symbols still fit into the current width
			int i;
			// Symbol strings are built for 1, 2, 3 and so on until one is wider than the view, and
			// the count before it becomes the limit. EINER skips the search and uses a fixed 100.
			if (numeralStyle != Denomination.EINER) {
				i = 1;
				while (true) {
					final String s = buildNumeral(i, numeralStyle, false);
					boolean fitsInLayout = getPaint().measureText(s) <= paddedLayoutWidth;
					if (!fitsInLayout) {
						maxCount = i - 1;
						break;
					}
					i++;
				}
			} else maxCount = 100;
			this.maxCount = maxCount;
			// The listener is told only when the new limit is below the last shown count.
			if(this.maxCount<targetCount && maxListener!=null) {
				maxListener.refresh();
				Log.d("View", String.format("Max Anzahl for TafelTextView %1$s: %2$d", numeralStyle, this.maxCount));
			}
		}
		super.onLayout(changed, l, t, r, b);
	}

	public final int getMaxCount() {
		return maxCount;
	}

	private String buildNumeral(int number, Denomination style, boolean append) {
		final char xchar = 'X';
		final StringBuilder sb = new StringBuilder();
		switch(style) {
		case TAUSEND:
			if(append) sb.append(getText());
			for(int i = 0 ; i < number ;  i++) {
				sb.append(xchar);
			}
			break;
		case FUENFHUNDERT:
			if(append) sb.append(getText());
			for(int i = 0 ; i < number ;  i++) {
				sb.append("V");
			}
			break;
		case FUENFZIG:
			for(int i = 0 ; i < number / 2; i++) {
				sb.append(xchar);
			}
			for(int i = 0 ; i < (number % 2) ; i++) {
				sb.append('/');
			}
			break;
		case HUNDERT:
		case ZWANZIG:
			for(int i = 0 ; i < number / 5; i++) {
				sb.append('#');
			}
			for(int i = 0 ; i < (number % 5) ; i++) {
				sb.append('I');
			}
			break;
		default:
			if(number!=0) {
				sb.append(number);
			}
		}
		return sb.toString();
	}
}
