package ch.garsator.jass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Draws the points as tally counts per Denomination on the Jass board, for own side and opponent.
 * When a view overflows, refresh does a carry-over.
 */
public class JassTafelJassStyleView extends JassTafelView implements Refreshable {

    TafelTextView[] ownTextViews;
    TafelTextView[] opponentTextViews;
    // aktuelle 'Value' in den TextViews (die Anzahl der Stellen in den TextViews ist beschränkt)
    int[] ownPoints;
    int[] opponentPoints;

    public JassTafelJassStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The position in this array must match Denomination.rank, which updateTextViews and
        // distributeCounts use as the index.
        ownTextViews = new TafelTextView[] {
            (TafelTextView) findViewById(R.id.tv1000_500Eigen),
            (TafelTextView) findViewById(R.id.tv100Eigen),
            (TafelTextView) findViewById(R.id.tv50Eigen),
            (TafelTextView) findViewById(R.id.tv20Eigen),
            (TafelTextView) findViewById(R.id.tv1Eigen)};
        // With this as listener, refresh is called when a view gets more marks than it can show.
        for (TafelTextView textView : ownTextViews)
            textView.setMaxListener(this);

        opponentTextViews = new TafelTextView[] {
            (TafelTextView) findViewById(R.id.tv1000_500Gegner),
            (TafelTextView) findViewById(R.id.tv100Gegner),
            (TafelTextView) findViewById(R.id.tv50Gegner),
            (TafelTextView) findViewById(R.id.tv20Gegner),
            (TafelTextView) findViewById(R.id.tv1Gegner)};
        for (TafelTextView textView : opponentTextViews)
            textView.setMaxListener(this);
    }

    // Von den TextViews-Der TafelTextViews wird bei zu hohem Wert
    // automatisch aufgerufen. Handlung erfolgt wie wenn der Spieler jeweils
    // die 'Übergab'-Funktion anwendet
    @Override
    public final void refresh() {
        // Both sides carry over first and are then redrawn from the changed counts.
        distributeCounts(ownTextViews, ownPoints);
        updateTextViews(ownTextViews, ownPoints);
        distributeCounts(opponentTextViews, opponentPoints);
        updateTextViews(opponentTextViews, opponentPoints);
    }

    @Override
    final void updateScores(int targetPoints, int[] ptsWysV,
            int[] ptsAktV, int[] ptsWysH, int[] ptsAktH, int ownTeam) {

        ((TextView) findViewById(R.id.zielPunkte)).setText(targetPoints + "");

            // Bevor der erste Stich gemacht wurde (ptsAktV.length == 0), müssen die Punktezeilen
            // versteckt werden, da sonst eine IndexOutOfBoundsException auftritt.
            boolean trickArraysPopulated = (ptsAktV.length > 0);
            boolean showSummary = trickArraysPopulated
                            && ptsAktV[ptsAktV.length - 1]
                            + ptsAktH[ptsAktH.length - 1] > 0;
    
            int vis = (showSummary) ? View.VISIBLE : View.INVISIBLE;
            findViewById(R.id.ptAktEigenTitel).setVisibility(vis);
            findViewById(R.id.ptAktEigen).setVisibility(vis);
            findViewById(R.id.ptAktGegnerTitel).setVisibility(vis);
            findViewById(R.id.ptAktGegner).setVisibility(vis);

            if(ownTeam == 0) {
                int visWys_c = trickArraysPopulated
                        && ptsWysV[ptsWysV.length - 1] > 0 ? View.VISIBLE : View.INVISIBLE;
                int visWys_p = trickArraysPopulated
                        && ptsWysH[ptsWysH.length - 1] > 0 ? View.VISIBLE : View.INVISIBLE;
                setTotals(ptsWysV, ptsAktV, ptsWysH, ptsAktH);
            
                // weis > 0 ? anzeigen : unsichtbar schalten
                findViewById(R.id.ptWysEigenTitel).setVisibility(visWys_c);
                findViewById(R.id.ptWysEigen).setVisibility(visWys_c);
        
                findViewById(R.id.ptWysGegnerTitel).setVisibility(visWys_p);
                findViewById(R.id.ptWysGegner).setVisibility(visWys_p);
            }
            else {
                int visWys_c = trickArraysPopulated
                        && ptsWysH[ptsWysH.length - 1] > 0 ? View.VISIBLE : View.INVISIBLE;
                int visWys_p = trickArraysPopulated
                        && ptsWysV[ptsWysV.length - 1] > 0 ? View.VISIBLE : View.INVISIBLE;
                setTotals(ptsWysH, ptsAktH, ptsWysV, ptsAktV);

                findViewById(R.id.ptWysEigenTitel).setVisibility(visWys_c);
                findViewById(R.id.ptWysEigen).setVisibility(visWys_c);

                findViewById(R.id.ptWysGegnerTitel).setVisibility(visWys_p);
                findViewById(R.id.ptWysGegner).setVisibility(visWys_p);
            }

        ownPoints = (ownTeam == 0) ? 
                computeCounts(ptsWysV, ptsAktV) : computeCounts(ptsWysH, ptsAktH);
        opponentPoints = (ownTeam == 0) ? 
                computeCounts(ptsWysH, ptsAktH) : computeCounts(ptsWysV, ptsAktV);
        updateTextViews(ownTextViews, ownPoints);
        updateTextViews(opponentTextViews, opponentPoints);
    }

    private void setTotals(int[] ptsWysEigen, int[] ptsAkt_c, int[] ptsWysGegner, int[] ptsAkt_p) {
        // An empty array (before the first trick) shows 0.
        int akt_c = (ptsAkt_c.length == 0) ? 0 : ptsAkt_c[ptsAkt_c.length - 1];
        int akt_p = (ptsAkt_p.length == 0) ? 0 : ptsAkt_p[ptsAkt_p.length - 1];
        int wys_c = (ptsWysEigen.length == 0) ? 0 : ptsWysEigen[ptsWysEigen.length - 1];
        int wys_p = (ptsWysGegner.length == 0) ? 0 : ptsWysGegner[ptsWysGegner.length - 1];

        ((TextView) findViewById(R.id.ptAktEigen)).setText(akt_c + "");
        ((TextView) findViewById(R.id.ptAktGegner)).setText(akt_p + "");
        ((TextView) findViewById(R.id.ptWysEigen)).setText(wys_c + "");
        ((TextView) findViewById(R.id.ptWysGegner)).setText(wys_p + "");
        ((TextView) findViewById(R.id.ptTotalEigen)).setText(JassTafelActivity.sumArray(JassTafelActivity.addArrays(ptsWysEigen,
                ptsAkt_c)) + "");
        ((TextView) findViewById(R.id.ptTotalGegner)).setText(JassTafelActivity.sumArray(JassTafelActivity.addArrays(ptsWysGegner,
                ptsAkt_p)) + "");
    }

    // Zeichnet die counts in die TextViews
    private static void updateTextViews(TafelTextView[] textViews, int[] counts) {
        // All views are cleared once before drawing, so denominations that share one view
        // (1000/500) don't wipe each other.
        for (int i = 0; i < textViews.length; ++i)
            textViews[i].clear();

        for (Denomination d : Denomination.values())
            textViews[d.rank].showNumber(counts[d.ordinal()], d);
    }

    /**
     * Der Einfache Algorithmus für 'Übergaben' der Jass-Tafel. Immer wenn in
     * einem TextView die Anzahl der verfügbaren Stellen zu wenig ist, so muss
     * aufgerundet werden.
     * 
     * @param textViews
     *            Array mit den TextViews ('rank'-Attribut bestimmt die
     *            Zugehörigkeit)
     * @param counts
     *            Array mit den Anzahlen je Wert. Das Feld kann
     *            verändert werden, um Übergaben zu bestimmen
     */
    private static void distributeCounts(TafelTextView[] textViews, int[] counts) {
        // Algorithmus läuft von klein nach groß durch.
        for (int t = Denomination.values().length - 2; t > 0; --t) {
            Denomination d = Denomination.values()[t];
            int count;
            do {
                count = counts[d.ordinal()];
                switch (d) {
                // The counts of 500s and 1000s are summed because they are checked against one
                // shared slot.
                case FUENFHUNDERT: // Tausender und 500er gehören zusammen
                    count += counts[Denomination.TAUSEND.ordinal()];
                    break;
                case TAUSEND:
                    count += counts[Denomination.FUENFHUNDERT.ordinal()];
                    break;
                default:
                    break;
                }

                int slotMax = textViews[d.rank].getMaxCount();
                // Only acts when this denomination has marks of its own to move.
                if (slotMax < count && counts[d.ordinal()] > 0) {
                    // Auffüllen
                    int delta = count - slotMax;
                    // fülle die Parent-SlotsTyp mit entsprechender Anzahl
                    int increment = d.getQuantity();
                    int cntIncrement = d.getMultiplier();
                    // Rounds delta up to a multiple of getQuantity(). For example, delta 7 with
                    // quantity 5 moves 10 marks and adds two multipliers to the parent.
                    while (increment < delta) {
                        increment += d.getQuantity();
                        cntIncrement += d.getMultiplier();
                    }
                    // User macht Übertrag: Reduziere Eigen Count und erhöhe
                    // Parent Count
                    counts[d.ordinal()] = counts[d.ordinal()] - increment;
                    counts[d.getParent().ordinal()] = cntIncrement + counts[d.getParent().ordinal()];
                    // 500er nach dem Übertrag erneut prüfen
                    if (d == Denomination.FUENFHUNDERT)
                        continue;
                }
                // Every other denomination gets one pass. Only FUENFHUNDERT loops until it fits.
                break;
            } while (true);
        }
    }

    /**
     * Berechnet aus den gegebenen Punkten (gesamte Weispunkte und gesamte
     * Stichpunkte) die "Strichlings" die auf die Jass-Tafel geschrieben werden
     * müssen.
     * 
     * @param ptsTotalWys
     *            Der Punktestand der Weispunkte-Zeile
     * @param ptsTotalStiche
     *            Der Punktestand der Stich-Endpunkte
     * @return Array gefüllt mit der Anzahl Strichlings je Wert
     */
    private static int[] computeCounts(int[] ptsTotalWys, int[] ptsTotalStiche) {
        // Both arrays hold one entry per round, so they must have the same length. Empty arrays
        // give all zeros.
        if (ptsTotalWys.length != ptsTotalStiche.length)
            throw new RuntimeException("Weispunkte und Spielpunkte stimmen nicht überein.");
        int[] result = new int[Denomination.values().length];

        for (int i = 0; i < ptsTotalWys.length; ++i) {
            int pWys = ptsTotalWys[i];
            // bisherige Einer (plus 9) zu den Stichpunkten übertragen
            int p_sti = ptsTotalStiche[i] + result[Denomination.EINER.ordinal()] + 9;

            result[Denomination.EINER.ordinal()] = -9;

            // Punkte auf die Werte verteilen, Wys jeweils zuerst
            for (Denomination d : Denomination.values()) {
                int t1 = pWys / d.value;
                result[d.ordinal()] += t1;
                pWys -= t1 * d.value;

                int t2 = p_sti / d.value;
                result[d.ordinal()] += t2;
                p_sti -= t2 * d.value;
            }
        }
        return result;
    }

}
