package ch.garsator.jass.ai;

public final class StrategicPlayer extends Player {
	public static long callCount=0;
	public static long improvedCount=0;

	public StrategicPlayer(Game game, int seat) {
		super(game, seat);
	}

	@Override
	protected final long filterCards(long availableCards) {
		callCount++;

		if (BitCounter.countBits36(availableCards) == 1) {
			return availableCards;
		}

		int howMuch = BitCounter.countBits36(availableCards);
		// cardsPlayed & 3 is the count of cards already in the current trick, so cases 1 to 4 give
		// this player's position in it.
		switch ((game.cardsPlayed &0x3)+1) {
			case 1:
				availableCards = LeadStrategy.choose(this, availableCards);
				break;
			case 2:
				availableCards = DiscardStrategy.choose(this, availableCards);
				break;
			case 3:
				availableCards = LostTrickStrategy.choose(this, availableCards);
				break;
			case 4:
				availableCards = WinningTrickStrategy.choose(this, availableCards);
				break;

		}

		// improvedCount counts only calls that actually narrowed the choice.
		if(BitCounter.countBits36(availableCards)<howMuch){
			improvedCount++;
		}
		return availableCards;
	}
}
