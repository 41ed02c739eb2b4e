import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The end of a round, its ranks and streak, and the card exchange of the deal after it. */
public class RoundTest {
	/**
	 * Deals a first game, then gives the player the cards given and seats 1, 2 and 3 a 6, 7 and 8,
	 * and leads the player's first card: the others go out in turn and the round ends.
	 */
	private static void endRound(int streak, int... cards) throws Exception {
		Game.turn();
		synchronized (Game.cv) {
			Game.set("streak", streak);
			Game.give(0, cards);
			Game.give(1, 6, 0);
			Game.give(2, 7, 0);
			Game.give(3, 8, 0);
			Game.field(1, -1, 0, 0, -1);
			Game.set("hand_x", 0);
			Game.key(Canvas.UP);
			Game.shown();
			Game.key(Canvas.FIRE);
			Game.await(() -> Game.get("finish") == 1);
		}
	}

	@Test
	public void placesFollowTheOrderOutAndOnlyTheTopPlaceRaisesTheStreak() throws Exception {
		Game.start();
		int hi = Game.get("hiscore");
		endRound(hi, 5, 0);
		assertArrayEquals(new byte[] { 2, 1, 0, -1 }, Game.bytes("new_rank"));
		Game.await(() -> Game.get("scene") == 8);
		assertArrayEquals(new byte[] { 2, 1, 0, -1 }, Game.bytes("rank"));
		assertEquals(hi + 1, Game.get("streak"));
		RecordStore rs = RecordStore.openRecordStore("hi", false);
		assertEquals(String.valueOf(hi + 1), new String(rs.getRecord(1)));
		rs.closeRecordStore();
		Game.title();
		assertEquals(hi + 1, Game.get("hiscore"));

		endRound(4, 5, 0, 9, 0);
		assertArrayEquals(new byte[] { -1, 2, 1, 0 }, Game.bytes("new_rank"));
		Game.await(() -> Game.bytes("rank")[0] == -1);
		assertEquals(0, Game.get("streak"));
		assertEquals(hi + 1, Game.get("hiscore"));
	}

	@Test
	public void theRichPickTheirCardsAndThePoorGiveTheirStrongest() throws Exception {
		Game.start();
		Random random = (Random) Game.field("rnd").get(null);
		// A source that always draws 0 deals seat s every card of suit s, and the joker to seat 0.
		Game.field("rnd").set(null, new Random() {
			public int nextInt() {
				return 0;
			}
		});
		try {
			// The player is rank 2, seat 1 rank 1, seat 2 rank 0, seat 3 rank -1.
			endRound(0, 5, 0);
			synchronized (Game.cv) {
				Game.await(() -> Game.get("scene") == 8);
				Game.set("hand_x", 3);
				Game.key(Canvas.UP);
				Game.await(() -> Game.get("scene") == 8);
				Game.key(Canvas.FIRE);
				assertEquals(2, Game.get("finish"));
				Game.set("hand_x", 5);
				Game.key(Canvas.UP);
				Game.await(() -> Game.get("scene") == 8);
				Game.key(Canvas.FIRE);
				assertEquals(3, Game.get("finish"));
				// Seat 3 leads, then it is the player's turn.
				Game.shown();
				assertTrue(Game.holds(0, 11, 3) && Game.holds(0, 12, 3));
				assertTrue(!Game.holds(0, 3, 0) && !Game.holds(0, 5, 0));
				assertTrue(Game.holds(1, 12, 2) && !Game.holds(1, 0, 1));
				assertTrue(Game.holds(2, 0, 1) && !Game.holds(2, 12, 2));
				assertTrue(!Game.holds(3, 11, 3) && !Game.holds(3, 12, 3));
				assertEquals(13, Game.bytes("num")[3] + Game.get("ground_maisu"));
				for (int seat = 0; seat < 3; seat++)
					assertTrue(Game.sorted(seat));
			}

			// The player is rank -1, seat 1 rank 2, seat 2 rank 1, seat 3 rank 0.
			endRound(0, 5, 0, 9, 0);
			synchronized (Game.cv) {
				Game.await(() -> Game.get("finish") == 0);
				Game.shown();
				assertTrue(Game.holds(0, 0, 1) && Game.holds(0, 1, 1));
				assertTrue(!Game.holds(0, 13, 13) && !Game.holds(0, 12, 0));
				assertTrue(Game.holds(1, 13, 13) && Game.holds(1, 12, 0));
				assertTrue(!Game.holds(1, 0, 1) && !Game.holds(1, 1, 1));
				assertTrue(Game.holds(2, 12, 3) && !Game.holds(2, 0, 2));
				assertTrue(Game.holds(3, 0, 2) && !Game.holds(3, 12, 3));
				for (int seat = 0; seat < 4; seat++)
					assertTrue(Game.sorted(seat));
			}
		} finally {
			Game.field("rnd").set(null, random);
		}
	}
}
