package ch.garsator.jass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a speech bubble for each player with a non-null announcedWys entry, rotated to that
 * player's side of the board.
 */
public class SprechblaseOverlayView extends View {

	public SprechblaseOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final GameState gameState = GameState.getInstance(getContext());
		final GameView gameView = (GameView) getRootView().findViewById(R.id.gameview);
		// The font scales with the board, e.g. a width of 480 gives a size of 20.
		final int fontSize = (int) (gameView.boardWidth / 24f);
		final Matrix tmpMatrix = new Matrix();
		final Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		for(int player = 0 ; player < 4 ; player++) {
			String wys = gameState.announcedWys[player];
			if(wys!=null) {
				// seat position relative to the own seat, in quarter turns
				int seat = (player-gameState.ownSeat)&3;
				float angle = seat * 90;
				// Parity picks the bitmap: the own seat and the opposite seat use index 0, the
				// other two use index 1.
				int index = (player-gameState.ownSeat)&1;
				Bitmap rawBubble = BitmapCache.speechBubbleBitmaps[index];
				// Order matters: centre the bitmap on the origin, scale it to a quarter of the
				// board, shift it out, rotate it to the seat, then move it to the board centre.
				tmpMatrix.setTranslate(-rawBubble.getWidth()/2, -rawBubble.getHeight()/2);
				tmpMatrix.postScale(gameView.boardWidth/4f/rawBubble.getWidth(), gameView.boardHeight/4f/rawBubble.getHeight());
				
				// The highlighted player is enlarged 1.2 times and tinted. While any player is
				// highlighted, the others are greyed. A negative validWysPlayer leaves all bubbles
				// untinted.
				if(player==gameState.validWysPlayer) {
					tmpMatrix.postScale(1.2f, 1.2f);
					paint.setColorFilter(new LightingColorFilter(0xA4C639, 0));
				} else if(gameState.validWysPlayer>=0) {
					paint.setColorFilter(new LightingColorFilter(0x808080, 0));
				}
				tmpMatrix.postTranslate(gameView.boardWidth/3.4f, gameView.boardHeight/2.7f);
				tmpMatrix.postRotate(-angle);
				tmpMatrix.postTranslate(gameView.centerX, gameView.centerY);
				canvas.drawBitmap(rawBubble, tmpMatrix, paint);
				// The filter is cleared so the text stays black and the next bubble starts
				// unfiltered.
				paint.setColorFilter(null);
				// The leading rotate(angle) cancels the later postRotate(-angle), so the text sits
				// at the bubble's position but stays upright.
				tmpMatrix.setRotate(angle);
				tmpMatrix.postTranslate(gameView.boardWidth / 3.4f, gameView.boardHeight / 2.7f);
				tmpMatrix.postRotate(-angle);
				tmpMatrix.postTranslate(gameView.centerX, gameView.centerY);
				
				canvas.save();
				canvas.concat(tmpMatrix);
				if(player==gameState.validWysPlayer) {
					// Three lines are stacked around the centre. The cast truncates the offset to
					// whole pixels.
					float y = (int) (fontSize * -0.7f);
					canvas.drawText(getContext().getResources().getString(R.string.view_sprechblase_wys), 0, y, paint);
					canvas.drawText(wys, 0, y+fontSize, paint);
					canvas.drawText(getContext().getResources().getString(R.string.view_sprechblase_gueltig), 0, y+fontSize+fontSize, paint);
				} else {
					float y = (int) (fontSize * -0.15f);
					canvas.drawText(getContext().getResources().getString(R.string.view_sprechblase_wys), 0, y, paint);
					canvas.drawText(wys, 0, y + fontSize, paint);
				}
				canvas.restore();
			}
		}
	}

}
