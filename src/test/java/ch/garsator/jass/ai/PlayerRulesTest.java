/*
 * Unit tests of availableCards, the mask of cards a player may play, on a Herz contract with a
 * given led card, best card so far and hand. Cards are bits in a long, so expected and actual sets
 * compare as plain numbers.
 */
package ch.garsator.jass.ai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cards a player may play: follow suit, trumps always, no undertrumping, the trump Bube. */
public class PlayerRulesTest {

	static long cards(String... labels) {
		long mask = 0;
		// Each label sets its card's bit; a repeated label changes nothing.
		for (String label : labels) mask |= Card.byLabel(label).bit;
		return mask;
	}

	/** Herz is trump; the trick was led with lead and its best card so far is best. */
	static long allowed(String lead, String best, String... hand) {
		// Only the contract, the led card, the best card and player 0's hand are set up, so the
		// result depends on these four alone.
		Game game = new Game();
		game.startContract(new Contract(Mode.Herz, 1));
		game.leadCard = Card.byLabel(lead);
		game.bestCard = Card.byLabel(best);
		game.players[0].hand = cards(hand);
		return game.players[0].availableCards();
	}

	@Test
	public void followSuitOrTrump() {
		// Led Ecke: E6 and EA follow suit and the trump H7 is always allowed, but S8 is not.
		assertEquals(cards("E6", "EA", "H7"), allowed("EK", "EK", "E6", "EA", "H7", "S8"));
		// void in the led suit: any card
		assertEquals(cards("H7", "S8"), allowed("EK", "EK", "H7", "S8"));
	}

	@Test
	public void noUndertrumpingWhileOtherCardsAreLeft() {
		// HK has trumped the Ecke lead: H6 would undertrump and is barred while HA and S8 remain.
		assertEquals(cards("HA", "S8"), allowed("EK", "HK", "H6", "HA", "S8"));
		// only trumps left: a lower one may be played
		assertEquals(cards("H6", "HA"), allowed("EK", "HK", "H6", "HA"));
	}

	@Test
	public void trumpBubeNeedNotFollowATrumpLead() {
		// A trump lead with the Bube as the only trump in hand frees the player: all three cards
		// are allowed.
		assertEquals(cards("HB", "S8", "E6"), allowed("H7", "H7", "HB", "S8", "E6"));
	}
}
