import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * What Cv.deal() accepts onto the field and what it refuses, in both orders. Each test holds the
 * canvas throughout, so the game's own thread stays out.
 */
public class RulesTest {
	@Before
	public void start() throws Exception {
		Game.title();
	}

	/**
	 * With the order and the field as Game.field() takes them, seat 1 plays the cards given as
	 * rank and suit pairs. Returns deal()'s answer.
	 */
	private static int play(int kakumei, int ground, int count, int type, int... cards) throws Exception {
		Game.field(kakumei, ground, count, type, 2);
		Game.give(1, cards);
		for (int i = 0; i < cards.length / 2; i++)
			Game.hand()[1][i][2] = 1;
		// Every other seat still holds cards, so nobody's place is decided.
		Game.bytes("num")[0] = Game.bytes("num")[2] = Game.bytes("num")[3] = 5;
		return Game.play(1);
	}

	@Test
	public void groupsMustMatchTheCountAndBeStronger() throws Exception {
		synchronized (Game.cv) {
			assertEquals(0, play(1, 5, 2, 0, 7, 0, 7, 1));
			assertEquals(7, Game.get("ground"));
			assertEquals(0, Game.get("ground_type"));
			assertEquals(-1, play(1, 5, 2, 0, 5, 2, 5, 3));
			assertEquals(-1, play(1, 5, 2, 0, 7, 0, 7, 1, 7, 2));
			// Cards of another rank and another suit are no group on an empty field either.
			assertEquals(-1, play(1, -1, 0, 0, 5, 0, 7, 1));
			assertEquals(0, play(1, -1, 0, 0, 2, 0, 2, 1, 2, 3));
			assertEquals(3, Game.get("ground_maisu"));
		}
	}

	@Test
	public void sequencesAreOneSuitThreeLongStrongerAndNotShorter() throws Exception {
		synchronized (Game.cv) {
			assertEquals(0, play(1, -1, 0, 0, 5, 0, 6, 0, 7, 0));
			assertEquals(5, Game.get("ground"));
			assertEquals(1, Game.get("ground_type"));
			assertEquals(-1, play(1, -1, 0, 0, 5, 0, 6, 0));
			assertEquals(-1, play(1, -1, 0, 0, 5, 0, 6, 1, 7, 0));
			assertEquals(-1, play(1, -1, 0, 0, 5, 0, 7, 0, 8, 0));
			assertEquals(-1, play(1, -1, 0, 0, 5, 0, 5, 1, 6, 0));
			assertEquals(0, play(1, 5, 3, 1, 6, 2, 7, 2, 8, 2));
			assertEquals(-1, play(1, 5, 3, 1, 4, 2, 5, 2, 6, 2));
			assertEquals(-1, play(1, 5, 4, 1, 8, 2, 9, 2, 10, 2));
			// A group never answers a sequence, nor a sequence a group.
			assertEquals(-1, play(1, 5, 3, 1, 9, 0, 9, 1, 9, 2));
			assertEquals(-1, play(1, 5, 3, 0, 8, 2, 9, 2, 10, 2));
		}
	}

	@Test
	public void theJokerBeatsASingleFillsAGroupOrOneGapAndNothingBeatsItAlone() throws Exception {
		synchronized (Game.cv) {
			assertEquals(0, play(1, 12, 1, 0, 13, 13));
			assertEquals(13, Game.get("ground"));
			assertEquals(-1, play(1, 13, 1, 0, 12, 0));
			assertEquals(0, play(1, 5, 2, 0, 7, 0, 13, 13));
			assertEquals(7, Game.get("ground"));
			assertEquals(0, play(1, -1, 0, 0, 5, 3, 7, 3, 13, 13));
			assertEquals(5, Game.get("ground"));
			assertEquals(1, Game.get("ground_type"));
			assertEquals(-1, play(1, -1, 0, 0, 5, 3, 7, 3, 9, 3, 13, 13));
		}
	}

	@Test
	public void inRevolutionLowerWinsAndFourOfARankFlipTheOrder() throws Exception {
		synchronized (Game.cv) {
			assertEquals(0, play(-1, 5, 2, 0, 4, 0, 4, 1));
			assertEquals(-1, play(-1, 5, 2, 0, 7, 0, 7, 1));
			// A sequence counts by its top card: 5-6-7 stands at 7.
			assertEquals(0, play(-1, 99, 0, 0, 5, 0, 6, 0, 7, 0));
			assertEquals(7, Game.get("ground"));
			assertEquals(0, play(-1, 7, 3, 1, 2, 1, 3, 1, 4, 1));
			assertEquals(-1, play(-1, 7, 3, 1, 6, 1, 7, 1, 8, 1));
			assertEquals(0, play(-1, 0, 1, 0, 13, 13));
			assertEquals(-1, play(-1, 0, 1, 0, 12, 0));

			assertEquals(0, play(1, -1, 0, 0, 4, 0, 4, 1, 4, 2, 4, 3));
			assertEquals(-1, Game.get("kakumei"));
			assertEquals(0, play(-1, 4, 4, 0, 2, 0, 2, 1, 2, 2, 2, 3));
			assertEquals(1, Game.get("kakumei"));
		}
	}
}
