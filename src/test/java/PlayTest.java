/*
 * Drives a running game through Game's helpers, key presses and commands, and checks Cv's static
 * fields after each step. Each test starts from a fresh deal via Game.turn() or from Game.title(),
 * and holds the canvas lock for its body. The game's thread therefore moves only while await() or
 * shown() waits. Hands are set by give() and the field by field() before the keys are pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A game from the deal on: the player's keys and commands, the other seats, revolution, reset. */
public class PlayTest {
	@Test
	public void fireOnTheTitleDealsAndTheHolderOfTheLowestCardLeads() throws Exception {
		Game.title();
		synchronized (Game.cv) {
			Game.key(Canvas.FIRE);
			// Taken before the seat that leads has played.
			Game.await(() -> Game.get("scene") != 2);
			boolean[] dealt = new boolean[53];
			int cards = 0;
			for (int seat = 0; seat < 4; seat++) {
				int num = Game.bytes("num")[seat];
				assertTrue(Game.sorted(seat));
				for (int i = 0; i < num; i++) {
					byte[] card = Game.hand()[seat][i];
					// Each card gets its own slot: rank times four plus suit fills 0 to 51, so
					// rank 0 suit 3 gives 3, and the joker (rank 13) takes 52.
					int code = card[0] == 13 ? 52 : card[0] * 4 + card[1];
					assertTrue(!dealt[code]);
					dealt[code] = true;
					cards++;
				}
				// Only the joker's holder gets a fourteenth card, since 53 cards over four seats
				// is 13 each plus one.
				assertEquals(Game.holds(seat, 13, 13) ? 14 : 13, num);
				if (Game.holds(seat, 0, 3))
					assertEquals(seat, Game.get("turn"));
			}
			assertEquals(53, cards);
			assertEquals(0, Game.get("finish"));
		}
		assertEquals("パス リセット", Game.labels());
	}

	@Test
	public void keysMoveSelectAndPlayAndAWeakerCardIsRefused() throws Exception {
		Game.turn();
		synchronized (Game.cv) {
			Game.give(0, 3, 0, 5, 1, 8, 2);
			Game.field(1, 5, 1, 0, 1);
			Game.set("hand_x", 0);
			Game.key(Canvas.LEFT);
			assertEquals(2, Game.get("hand_x"));
			Game.key(Canvas.RIGHT);
			assertEquals(0, Game.get("hand_x"));
			Game.key(Canvas.UP);
			Game.shown();
			assertEquals(1, Game.hand()[0][0][2]);
			// A 3 cannot beat the 5 on the field, so the hand, the turn and the field stay as they
			// were.
			Game.key(Canvas.FIRE);
			assertEquals(3, Game.bytes("num")[0]);
			assertEquals(0, Game.get("turn"));
			assertEquals(5, Game.get("ground"));
			Game.key(Canvas.DOWN);
			Game.shown();
			assertEquals(0, Game.hand()[0][0][2]);
			// From index 0, LEFT wraps to the 8 at index 2.
			Game.key(Canvas.LEFT);
			Game.key(Canvas.UP);
			Game.shown();
			Game.key(Canvas.FIRE);
			assertEquals(2, Game.bytes("num")[0]);
			assertEquals(8, Game.get("ground"));
			// Row 4 of hand holds the cards now on the field.
			assertEquals(8, Game.hand()[4][0][0]);
			assertEquals(0, Game.get("last"));
			assertEquals(1, Game.get("turn"));
		}
	}

	@Test
	public void passClearsTheSelectionAndHandsTheTurnToSeatOne() throws Exception {
		Game.turn();
		synchronized (Game.cv) {
			Game.key(Canvas.UP);
			Game.shown();
			Game.command("com_pass");
			assertEquals(1, Game.get("turn"));
			for (int i = 0; i < Game.bytes("num")[0]; i++)
				assertEquals(0, Game.hand()[0][i][2]);
		}
	}

	@Test
	public void theOtherSeatsPlayTheRoundOutWhileThePlayerPasses() throws Exception {
		Game.turn();
		synchronized (Game.cv) {
			// Seat 1 played the joker, which nothing beats; seats 2 and 3 passed.
			Game.hand()[4][0] = new byte[] { 13, 13, 0 };
			Game.field(1, 13, 1, 0, 1);
			int before = Game.bytes("num")[1];
			Game.command("com_pass");
			// Seat 1 can play again only once the field is cleared for it.
			Game.await(() -> Game.bytes("num")[1] < before);
		}
		for (int passes = 0; Game.get("finish") == 0; passes++) {
			// Caps the passes at 100, so a round that never ends fails instead of looping.
			assertTrue(passes < 100);
			synchronized (Game.cv) {
				Game.await(() -> Game.get("finish") != 0 || Game.mine());
				if (Game.get("finish") == 0)
					Game.command("com_pass");
			}
		}
		byte[] places = Game.bytes("new_rank");
		// The player never plays and comes last (-1); the other three take 2, 1 and 0, which sum
		// to 3.
		assertEquals(-1, places[0]);
		assertEquals(3, places[1] + places[2] + places[3]);
		assertEquals(2, Math.max(places[1], Math.max(places[2], places[3])));
		assertEquals(0, Math.min(places[1], Math.min(places[2], places[3])));
	}

	@Test
	public void fourOfARankStartARevolutionAndThenALowerRankWins() throws Exception {
		Game.turn();
		synchronized (Game.cv) {
			Game.give(0, 2, 0, 4, 0, 4, 1, 4, 2, 4, 3, 10, 0);
			Game.give(1, 11, 0, 12, 0);
			Game.give(2, 11, 1, 12, 1);
			Game.give(3, 11, 2, 12, 2);
			Game.field(1, -1, 0, 0, -1);
			Game.set("hand_x", 0);
			// Four RIGHT-then-UP steps select indices 1 to 4, the four 4s, leaving the 2 and the
			// 10 unselected.
			for (int i = 1; i < 5; i++) {
				Game.key(Canvas.RIGHT);
				Game.key(Canvas.UP);
				Game.shown();
			}
			Game.key(Canvas.FIRE);
			assertEquals(-1, Game.get("kakumei"));
			assertEquals(4, Game.get("ground_maisu"));
			// Nobody beats four cards; the field is cleared when the turn is back with the player.
			Game.shown();
			assertEquals(99, Game.get("ground"));

			Game.hand()[4][0] = new byte[] { 8, 0, 0 };
			Game.field(-1, 8, 1, 0, 1);
			Game.set("hand_x", 0);
			// After the four 4s leave, the 2 sits at index 0, and in revolution it beats the 8.
			Game.key(Canvas.UP);
			Game.shown();
			Game.key(Canvas.FIRE);
			assertEquals(1, Game.bytes("num")[0]);
			assertEquals(2, Game.get("ground"));
		}
	}

	@Test
	public void resetReturnsToTheTitleAndTheNextDealIsAFirstGame() throws Exception {
		Game.turn();
		synchronized (Game.cv) {
			// Ranks as a finished round would leave them, so the next deal is seen to clear them.
			byte[] rank = Game.bytes("rank");
			rank[0] = 2;
			rank[1] = 1;
			rank[2] = 0;
			rank[3] = -1;
			Game.command("com_reset");
			assertEquals(1, Game.get("scene"));
			assertEquals("終了 ヘルプ", Game.labels());
			Game.await(() -> Game.get("frame") > 0);
			Game.key(Canvas.FIRE);
			Game.await(() -> Game.get("scene") != 2);
			assertEquals(0, Game.get("finish"));
			// The deal after the reset leaves every seat's rank at -9, not the ranks set above.
			for (int i = 0; i < 4; i++)
				assertEquals(-9, rank[i]);
		}
	}
}
