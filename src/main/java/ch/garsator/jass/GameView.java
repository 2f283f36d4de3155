package ch.garsator.jass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Random;

import ch.garsator.jass.ai.Card;

/**
 * Alle Jass-Kartenspiel grafischen Elemente werden in dieser Klasse gesteuert. Es wird
 * benötigt, wenn die App läuft und ein Spiel stattfindet. Es zeichnet die aktuelle
 * Kartenposition, sowie verschiedene Dekorationen (z. B. kleine Chips für Trumpf, Teppich etc.)
 * und verarbeitet die Klicks auf don Bildschirm. Es wird einen Klick auf eine Karte
 * an GameActivity weitergereicht, damit das spielen einer Karte bearbeitet werden kann.
 */
public class GameView extends View {
    private static final double DEG2RAD = Math.PI / 180.0;
    /**
     * Share of the view width kept free below the board for the hand; onLayout shrinks the board
     * until it fits above that strip.
     */
    private static final float RADIUS_RATIO = 0.7f;

    // Dimensionen, mittelpunkt und hilfsgrössen für die Jasstafel
    float boardWidth;
    float boardHeight;
    int centerX;
    int centerY;

    // Anzeigeoptionen
    boolean dimUnplayable;
    boolean highlightBestCard;
    boolean showStacks;
    boolean mirrored;
    boolean showScore;
    boolean hoverEnabled;
    Card hoveredCard;

    // Enthält die Karten farbcodiert, um Klicks einer Karte zuzuordnen
    Bitmap buffer;

    // Zum erkerman von klicks auf den bildschirm (welche wir an GameActivity weiterreichen)
    private GestureDetector gestureDetector;

    // Konstruktor
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GameViewGestureListener(this));
    }
   
    /**
     * Setting the buffer to null makes the next onDraw allocate a new one at the current view
     * size.
     */
    public final void recycleBuffer() {
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
    }

    // Berechnet Grösse und Mittelpunkt der Jasstafel und passt Teppich sowie kleine Jasstafel daran an.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int topBorder = (int) (getWidth() * 0.05f);
        int border = topBorder;

        // Widens the side border one pixel per pass until the board height is below the view
        // height minus 0.7 times the width. Example: width 1000 and height 1600 need a board under
        // 900, and border 51 gives 898. The loop always runs once, so border ends at least at
        // topBorder + 1.
        do {
            border++;
            boardWidth = getWidth() - 2 * border;
            boardHeight = boardWidth;
            centerX = getWidth() / 2;
            // The board is a square whose top edge sits at topBorder, so its center lies half a
            // board below that.
            centerY = (int) (topBorder + boardHeight / 2f);
        } while (boardHeight >= getHeight() - getWidth() * RADIUS_RATIO);

        ImageView jassTeppich = (ImageView) getRootView().findViewById(R.id.jassTeppich);
        Matrix matrix = new Matrix();
        Rect bounds = jassTeppich.getDrawable().getBounds();
        // Stretches the carpet drawable onto the board square and moves it to the board's top-left
        // corner.
        matrix.postScale(1f * boardWidth / bounds.width(), 1f * boardHeight / bounds.height());
        matrix.postTranslate(border, topBorder);
        jassTeppich.setImageMatrix(matrix);

        LinearLayout kleineJassTafel = (LinearLayout) getRootView().findViewById(R.id.kleineJassTafel);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) kleineJassTafel.getLayoutParams();
        // The small score board is a quarter of the board high with a 98:140 width-to-height
        // ratio; an 898 px board gives 224 by 156.
        params.height = (int) (boardHeight / 4f);
        params.width = params.height * 98 / 140;
        params.rightMargin = border;
        params.topMargin = topBorder;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        GameState gameState = GameState.getInstance(this.getContext());

        // Es kann sein, dass das Zeichnen stattfindet, bevor das Spiel initialisiert ist.
        // In diesem Fall wird nichts gemacht.
        if (gameState.ownSeat < 0)
            return;

        int w = getWidth();
        int h = getHeight();

        // The buffer keeps the size of the first draw. RGB_565 stores green in 6 bits, which is
        // why card codes are multiples of 4.
        if (buffer == null)
             buffer = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        Canvas bufferCanvas = new Canvas(buffer);
        // Clears to black on every draw; black decodes to index -1, so areas without a card hit
        // nothing.
        bufferCanvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getWidth() / 23);
        textPaint.setShadowLayer(6.0f, 0, 0, Color.BLACK);

        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setTextSize(100);

        Matrix m = new Matrix();

        // Namen der Spieler raussuchen. Für den eigenen Platz wird der Name aus dem
        // Spielstand verwendet, für die anderen Plätze die Namen aus den Ressourcen.
        String[] names;
        try {
            names = getResources().getStringArray(R.array.playerNames);
        } catch (Resources.NotFoundException notFound) {
            names = new String[] { "Du", "Gegner rechts", "Partner", "Gegner links" };
        }

        // Namen für die Spieler anpassen (Position relativ zum eigenen Platz)
        for (int i = 0; i < 4; i++) {
            // Seat relative to ownSeat; & 3 wraps negative differences into 0..3, e.g. i=1 and
            // ownSeat=3 give 2.
            int personToShow = (i - gameState.ownSeat) & 3;
            String playerName = gameState.playerLabels[i];
            if (personToShow != 0)
                playerName = names[personToShow];
            if (playerName == null)
                continue;

            // Namen zeichnen
            float offsetY = boardHeight * 0.525f;
            // Seats 0 and 1 go below the center, 2 and 3 above; the -90 rotation then moves seat 1
            // to the right and seat 3 to the left.
            if (personToShow >= 2)
                offsetY = -offsetY;
            canvas.save();

            if ((personToShow & 1) == 1)
                canvas.rotate(-90, centerX, centerY);
            canvas.drawText(playerName, centerX, centerY + offsetY + textPaint.getTextSize() * 0.35f, textPaint);
            canvas.restore();
        }

        // Kartenposition für die Karten, die der User erhälte (anfang des Spiels) berechnen
        int handSize = gameState.hand.size();
        // Fans the hand symmetrically: n cards 22.5° apart start at -11.25·(n-1)°, so 9 cards span
        // -90° to +90°.
        float handAngle = -90f * (handSize - 1) / 8f;
        float delta = 22.5f;
        float fanRadius = BitmapCache.lastHeight * 1.2f;
        // Scales the fan so its radius of 1.2 card heights equals half the view width.
        float handScale = w / 2 / fanRadius;
        // Mirroring keeps the screen positions but walks the hand from the other end, which
        // reverses the overlap order of the cards.
        if (mirrored) {
            handAngle = -handAngle;
            delta = -delta;
        }

        // Karen Position und Verhalten setzen. Zeichnet die Karten zusätzlich farbcodiert in den Puffer.
        for (int i = 0; i < handSize; i++) {
            Card card;

            if (mirrored) {
                card = (Card) gameState.hand.get(handSize - 1 - i);
                // The card sits above the pivot, 0.2 card heights clear of it, with the pivot at
                // two thirds of its width (one third when not mirrored).
                m.setTranslate(BitmapCache.lastWidth * -2 / 3, -fanRadius);
            } else {
                card = (Card) gameState.hand.get(i);
                m.setTranslate(-BitmapCache.lastWidth / 3, -fanRadius);
            }

            m.postScale(handScale, handScale);

            // The hovered card grows by 10 % before rotation, so it stays on its fan ray.
            if (card == hoveredCard)
                m.postScale(1.1f, 1.1f);

            m.postRotate(handAngle);
            m.postTranslate(w / 2, h - BitmapCache.lastWidth / 3 * handScale);

            boolean hideCard;
            // Cards are dimmed while the hand is unrevealed, and with dimUnplayable also when they
            // are not in playableCards.
            if (!gameState.cardsRevealed) {
                hideCard = true;
            } else if (!dimUnplayable || gameState.playableCards.containsKey(card)) {
                hideCard = false;
            } else {
                hideCard = true;
            }

            if (hideCard) {
                // Multiplies each color channel by 0xc0/0xff, about 75 % brightness.
                LightingColorFilter lightingColorFilter = new LightingColorFilter(0xffc0c0c0, 0x000000);
                bitmapPaint.setColorFilter(lightingColorFilter);
            }
            canvas.drawBitmap(BitmapCache.getCardBitmap(this.getContext(), card), m, bitmapPaint);
            bitmapPaint.setColorFilter(null);

            // Same matrix as the visible card, so the hit area matches it, and later cards cover
            // earlier ones in the buffer just as on screen.
            bufferCanvas.setMatrix(m);
            // The card index is colorcoded onto the buffer, so that we can find cards by color values later.
            bitmapPaint.setColor(Color.argb(255, 0, (card.index + 1) * 4, 0));
            // Index 0 paints green 4 and index 35 green 144; the +1 keeps code 0 free for the
            // black background. Without anti-aliasing, so rotated edges keep exact codes.
            bitmapPaint.setAntiAlias(false);
            bufferCanvas.drawRect(0, 0, BitmapCache.lastWidth, BitmapCache.lastHeight, bitmapPaint);
            bitmapPaint.setAntiAlias(true);

            // Skizze um allfällige Punktzahl auf Karten zu zeichnen
            Double score = (Double) gameState.playableCards.get(card);

            if ((score != null) && !hideCard) {
                // The score label sits 2° past the card's angle on a circle of half the view
                // width, squeezed to 0.9 horizontally.
                float cardCenterX = (float) (0.9 * w / 2 * Math.sin((2 + handAngle) * Math.PI / 180));
                float cardCenterY = (float) (-w / 2 * Math.cos((2 + handAngle) * Math.PI / 180));
                cardCenterX += w / 2;
                cardCenterY += h - BitmapCache.lastWidth / 3 * handScale;

                bitmapPaint.setColor(0xff008000);
                canvas.drawRect(cardCenterX - 20, cardCenterY - 10, cardCenterX + 20, cardCenterY + 10, bitmapPaint);
                canvas.drawText("" + score.intValue(), cardCenterX, cardCenterY + 8, textPaint);
            }
            handAngle += delta;
        }

        int cardsPlayed = gameState.countPlayedCards();
        // Without a points table for the trump suit, the trick total stays 0.
        byte[] trumpfPoints = (byte[]) Card.pointsByMode.get(gameState.trumpf);

        // Funktion um Karten auf dem Tisch anzuzeigen
        float scale = boardHeight / 2.5f / BitmapCache.lastHeight;
        int cardPointsInTrick = 0;

        for (int i = 0; i < 4; i++) {
            Card playedCard = gameState.playedCards[i];
            if (playedCard == null)
                continue;
            if (trumpfPoints != null)
                cardPointsInTrick += trumpfPoints[playedCard.index];

            m.setTranslate(-BitmapCache.lastWidth / 2, -BitmapCache.lastHeight / 2);
            m.postScale(scale, scale);
            m.postTranslate(centerX, centerY);

            int cardPlayer = (i - gameState.ownSeat) & 3;
            // Seats 0 and 2 shift half a card height down or up; seats 1 and 3 shift a full card
            // width right or left.
            if ((cardPlayer & 1) == 0) {
                m.postTranslate(0, (cardPlayer == 0 ? 1 : -1) * BitmapCache.lastHeight * scale / 2);
            } else {
                m.postTranslate((cardPlayer == 1 ? 1 : -1) * BitmapCache.lastWidth * scale, 0);
            }

            // The trick leader's card gets a yellow tint (blue cut to 0xc0) when highlightBestCard
            // is on or the trick is complete.
            if (i == gameState.trickLeader && (highlightBestCard || cardsPlayed == 4)) {
                LightingColorFilter lightingColorFilter = new LightingColorFilter(0xffffffc0, 0x000000);
                bitmapPaint.setColorFilter(lightingColorFilter);
            }
            canvas.drawBitmap(BitmapCache.getCardBitmap(this.getContext(), playedCard), m, bitmapPaint);
            bitmapPaint.setColorFilter(null);
        }

        // Skizze um punkte auf Tafel anzuzeigen

        if (showScore && cardsPlayed > 0) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(Integer.toString(cardPointsInTrick), centerX + BitmapCache.lastWidth / 1.9f * scale, centerY + BitmapCache.lastHeight / 1.9f * scale + textPaint.getTextSize(), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        // Funktion um Chips auf dem Tisch anzuzeigen

        if (gameState.currentPlayer >= 0) {
            // 90° per seat counterclockwise from the bottom, matching the name placement.
            float chipDirection = 90 * ((gameState.currentPlayer - gameState.ownSeat) & 3);
            m.setTranslate(0, boardHeight / 2.2f);
            m.postRotate(-chipDirection);
            m.postTranslate(centerX, centerY);

            float[] dstOffset = new float[2];
            // Mapping the origin yields the chip center; dst is a square one eighth of the board
            // wide.
            m.mapPoints(dstOffset);
            RectF dst = new RectF(-boardWidth / 16, -boardHeight / 16, boardWidth / 16, boardHeight / 16);
            dst.offset(dstOffset[0], dstOffset[1]);

            Bitmap bmp = BitmapCache.getChipBitmap(this.getContext(), gameState.trumpf, gameState.currentRound);
            Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            canvas.drawBitmap(bmp, src, dst, bitmapPaint);

            // From factor 2 on, a digit chip sits beside the chip, a tenth of the board away,
            // perpendicular to the seat direction.
            if (gameState.factor >= 2) {
                float angle = (float) (chipDirection * DEG2RAD);
                dst.offset((float) Math.cos(angle) * boardWidth / 10f, -(float) Math.sin(angle) * boardHeight / 10f);
                canvas.drawBitmap(BitmapCache.chipDigitBitmaps[gameState.factor], src, dst, bitmapPaint);
            }
        }

        // Funktion um Chips auf dem Tisch anzuzeigen

        if (gameState.shoverIndex >= 0) {
            // Scales the chip to one eighth of the board width.
            float chipScale = boardWidth / BitmapCache.schiebenChipBitmap.getWidth();
            chipScale /= 8;

            Bitmap bmp = BitmapCache.schiebenChipBitmap;
            float direction = 90 * ((gameState.shoverIndex - gameState.ownSeat) & 3);

            m.setTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);
            m.postScale(chipScale, chipScale);
            m.postTranslate(0, boardHeight / 2.2f);
            m.postRotate(-direction);
            m.postTranslate(centerX, centerY);
            canvas.drawBitmap(bmp, m, bitmapPaint);
        }

        // Feld um Karten (nicht Chips) auf dem Tisch anzuzeigen

        if (showStacks) {
            for (int i = 0; i < 4; i++) {
                Bitmap bmp = BitmapCache.cardBackBitmap;
                float size = 0.08f * boardWidth / bmp.getWidth();
                // Seeding with the seat gives each stack the same jitter on every redraw.
                Random r = new Random(i);
                float direction = 90 * ((i - gameState.ownSeat) & 3);
                // Two card backs per trick counted for the seat.
                for (int j = 0; j < gameState.trickCounts[i] * 2; j++) {
                    m.setTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);
                    m.postTranslate((r.nextFloat() - 0.5f) * bmp.getWidth() / 5, (r.nextFloat() - 0.5f) * bmp.getWidth() / 5);
                    m.postRotate(90 + (r.nextFloat() - 0.5f) * 30);
                    m.postScale(size, size);
                    m.postTranslate(-boardWidth / 6, boardHeight / 2.15f);
                    m.postRotate(-direction);
                    m.postTranslate(centerX, centerY);
                    canvas.drawBitmap(bmp, m, bitmapPaint);
                }
            }
        }

        // Überschriften
        if (gameState.cardsRevealed && gameState.trumpf == null)
            canvas.drawText(getResources().getString(R.string.dialog_trumpf_bildschirm), centerX, centerY, textPaint);
    }

    // Verarbeitet einen Klick: sucht die Karte über die Farbcodierung im Puffer und reicht sie an GameActivity weiter.
    final void handleTap(MotionEvent event) {
        GameActivity activity = (GameActivity) getContext();
        GameState gameState = activity.game;
        // A pending tap, an unrevealed hand and a missing trump each take the tap before any card
        // is looked up.
        if (activity.isPaused()) {
            activity.signalServer();
        } else if (!gameState.cardsRevealed) {
            GameActivity.sendStatus();
        } else if (gameState.trumpf == null) {
            new TrumpfDialog(activity).show();
        } else {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Card card;
            if (x >= 0 && x < buffer.getWidth() && y >= 0 && y < buffer.getHeight()) {
                // Integer division by 4 recovers the index even if reading back from RGB_565 fills
                // the low green bits; black gives -1.
                int cardIndex = Color.green(buffer.getPixel(x, y)) / 4 - 1;
                if (cardIndex >= 0 && cardIndex <= 35) {
                    card = Card.byIndex(cardIndex);
                } else {
                    card = null;
                }
            } else {
                card = null;
            }
            // Cards outside playableCards count as no card, so they can be neither hovered nor
            // played.
            if (!gameState.playableCards.containsKey(card)) {
                card = null;
            }
            // With hover on, a tap on another card or on empty space only moves the highlight; a
            // second tap on the highlighted card plays it.
            if (hoverEnabled) {
                // Erster Klick hebt die Karte hervor, zweiter Klick spielt sie
                if (card != hoveredCard) {
                    hoveredCard = card;
                    invalidate();
                    return;
                }
            } else {
                hoveredCard = null;
            }
            if (card != null) {
                hoveredCard = null;
                activity.onCardSelected(card);
            }
        }
    }

    // Leitet Berührungen an den GestureDetector weiter
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true consumes ACTION_DOWN, which the view needs in order to get the rest of
        // the gesture.
        return true;
    }

}
