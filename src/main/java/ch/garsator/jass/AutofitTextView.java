/*
 * Shrinks the text size so the current text fits on one line within the view width minus
 * horizontal padding. Each constructor records the starting size, and every text change, width
 * change or measure pass calls resizeText, which starts again from that size and steps down one
 * pixel at a time until the text fits or 8 px is reached.
 */
package ch.garsator.jass;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class AutofitTextView extends TextView {

	private final float minTextSize = 8.0F;
	/**
	 * Pixel size before any shrinking; each resize starts from it, so text that gets shorter can
	 * grow back.
	 */
	private float originalTextSize;

	public AutofitTextView(Context context, int style) {
		super(context);
		this.setTextAppearance(context, style);
		this.originalTextSize = this.getTextSize();
	}
	
	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.originalTextSize = this.getTextSize();
	}

	public AutofitTextView(Context context) {
		this(context, R.style.JassTafel_Normal);
	}
	
	private void resizeText(final String txt, final int viewWidth) {

		// Before layout getWidth() is 0, so text changes made then leave the size untouched.
		if (viewWidth <= 0) {
			return;
		}
		
		final int availableWidth = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
		float textSize = originalTextSize;
		
		while (true) {
			// The size is applied before measuring because getPaint() measures with the current
			// size, e.g. 20, 19, 18 px are tried in turn.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			if (textSize <= minTextSize || getPaint().measureText(txt) <= availableWidth) {
				break;
			}
			textSize--;
			if (textSize <= minTextSize) {
				textSize = minTextSize;
				break;
			}
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		resizeText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		if (w != oldw) {
			resizeText(getText().toString(), w);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int specSize = View.MeasureSpec.getSize(widthMeasureSpec);
		resizeText(getText().toString(), specSize);
	}

}
