/*
 * Orders cards for display: first by a per-instance suit ranking, then by rank ordinal within a
 * suit. The three shared instances differ only in their suit ranking, and the static descending
 * flag flips rank order for all of them at once.
 */
package ch.garsator.jass;

import ch.garsator.jass.ai.Card;
import ch.garsator.jass.ai.Suit;

import java.util.Comparator;

public final class CardSortOrder implements Comparator {


  /**
   * Four suits, the first sorting first.
   */
  private Suit[] suitOrder;


  /**
   * Shared by every instance; it reverses only the order within a suit.
   */
  public static boolean descending = false;

  public static final CardSortOrder standardOrder = new CardSortOrder();

  public static final CardSortOrder kreuzLastOrder = new CardSortOrder();

  public static final CardSortOrder schaufelFirstOrder = new CardSortOrder();

  static {
    standardOrder.suitOrder = new Suit[] {
        Suit.Ecke,
        Suit.Schaufel,
        Suit.Herz,
        Suit.Kreuz
    };
    kreuzLastOrder.suitOrder = new Suit[] {
        Suit.Ecke,
        Suit.Schaufel,
        Suit.Kreuz,
        Suit.Herz
    };
    schaufelFirstOrder.suitOrder = new Suit[] {
        Suit.Schaufel,
        Suit.Ecke,
        Suit.Herz,
        Suit.Kreuz
    };
  }


  @Override
  public final int compare(Object o1, Object o2) {
    final Card card1 = (Card) o1;
    final Card card2 = (Card) o2;
    int result;
    // Different suits are ordered by suitOrder only, independent of descending
    if (card1.suit != card2.suit) {
      // Whichever card's suit comes earlier in suitOrder sorts first. With standardOrder, Herz
      // against Kreuz finds no match at i=0 and i=1, then matches Herz at i=2 and returns -1.
      for (int i = 0; i < 4; i += 1) {
        if (card1.suit == suitOrder[i]) {
          return -1;
        }
        else if (card2.suit == suitOrder[i]) {
          return 1;
        }
      }
      // Reached only when neither suit is in suitOrder.
      return 0;
    }
    // Equal rank ordinals yield 1, not 0.
    result = (card1.rank.ordinal() >= card2.rank.ordinal()) ? 1 : -1;

    if (descending)
      result = -result;

    return result;
  }

}
