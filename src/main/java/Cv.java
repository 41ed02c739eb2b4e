/*
 * Runs a four-player climbing card game on a MIDP Canvas, with seat 0 played by keys and seats 1
 * to 3 played by the code in scene 6. A thread calls repaint about every 50 ms, and paint works as
 * a state machine on scene: each call draws into off-screen buffers, advances game state, copies
 * screenBuffer to the display and increments frame. deal checks the cards flagged in a hand and
 * plays them, while keyPressed and commandAction only move the cursor, set or clear flags, or
 * switch scene. All game state lives in static fields shared by these methods; hand[4] holds the
 * cards on the table, and kakumei flips every rank comparison. The best streak is kept as a
 * decimal string in the record store "hi".
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Cv extends Canvas implements Runnable, CommandListener {
	daihugou app;

	private static int screenWidth;
	private static int screenHeight;
	/**
	 * sceneBuffer holds the composed table and is copied into screenBuffer, which is what reaches
	 * the display; overlays such as the cursor go only on screenBuffer, so recopying sceneBuffer
	 * erases them.
	 */
	private static Image sceneBuffer;
	private static Image screenBuffer;
	private static Image background;
	private static Graphics sceneGraphics;
	private static Graphics screenGraphics;
	private static Graphics backgroundGraphics;
	/**
	 * Indexes 0 to 12 are rank faces, drawn in black or red by suit; index 13 is the joker in
	 * blackCards and the card back in redCards.
	 */
	private static Image[] blackCards = new Image[14];
	private static Image[] redCards = new Image[14];
	/**
	 * img[0..3] are suit marks, img[4] the cursor, img[5] the nameplate, img[6] the revolution
	 * banner, img[12] the no-rank badge, and img[8 + r] the badge for a rank r from -1 to 2.
	 */
	private static Image[] img = new Image[13];
	/**
	 * 0 loads assets, 1 is the title, 2 deals, 3 redraws the table, 4 is help, 6 plays a turn, 7
	 * animates rank changes, 8 selects exchange cards, and 9 animates the exchange.
	 */
	private static int scene = 0;
	/**
	 * Counts paint calls. Code sets it to -1 so that the increment at the end of paint makes the
	 * next call see frame 0.
	 */
	private static int frame = 0;
	/**
	 * 1 redraws both the top area and the player's hand, 2 redraws only the hand, and 3 redraws
	 * neither, leaving scene 6 to recopy sceneBuffer and draw the cursor.
	 */
	private static int draw_type = 0;
	private static int score = 0;
	private static int hiscore = 0;
	private static byte[] player = new byte[4];
	private static byte[] config = new byte[10];
	private static final Command com_exit = new Command("終了", Command.EXIT, 0);
	private static final Command com_help = new Command("ヘルプ", Command.HELP, 0);
	private static final Command com_pass = new Command("パス", Command.SCREEN, 0);
	private static final Command com_reset = new Command("リセット", Command.SCREEN, 1);
	private static final Command com_back = new Command("戻る", Command.SCREEN, 0);
	private static int com_flag = 0;
	/**
	 * Rows 0 to 3 are the players' hands, and row 4 is the cards last played to the table. Each
	 * card is {rank 0..12 or 13 for joker, suit 0..3, flag}, where flag 1 means selected. Fourteen
	 * slots fit 13 dealt cards plus the joker.
	 */
	private static byte[][][] hand = new byte[5][14][3];
	private static byte[] num = new byte[4];
	private static int streak = 0;
	/**
	 * Seat whose move it is; seat 0 is the human.
	 */
	private static int turn = -1;
	/**
	 * Seat that made the last accepted play; when turn comes back to it, every other seat has
	 * passed.
	 */
	private static int last = -1;
	/**
	 * Rank to beat. It is -1 or 99 after the table clears, so any rank beats it in either
	 * direction; 13 means the joker is on top and nothing is accepted.
	 */
	private static int ground = 0;
	private static int ground_maisu = 0;
	/**
	 * 0 means the table holds same-rank cards, 1 means a suited sequence.
	 */
	private static int ground_type = 0;
	/**
	 * 0 is normal play, 1 means the round just ended, 2 means exchange selection is pending, and 3
	 * means the exchange is animating.
	 */
	private static int finish = 0;
	/**
	 * +1 normally and -1 during a revolution; comparisons are written as a * kakumei > b *
	 * kakumei, so -1 makes lower ranks stronger.
	 */
	private static int kakumei = 1;
	private static int hand_x = 0;
	/**
	 * Result of the previous round per seat: 2 for first out, 1 second, 0 third, -1 last; -9 means
	 * no round has been played since the title screen.
	 */
	private static byte[] rank = { -9, -9, -9, -9 };
	private static byte[] new_rank = new byte[4];
	private static Random rnd = new Random();

	/**
	 * Precomputes a horizontal gradient. For example, with screenWidth 240, column 120 gets green
	 * 127 + 128*120/240 = 191.
	 */
	public Cv(daihugou _daihugou) {
		app = _daihugou;

		screenWidth = getWidth();
		screenHeight = getHeight();
		sceneBuffer = Image.createImage(screenWidth, screenHeight);
		sceneGraphics = sceneBuffer.getGraphics();
		screenBuffer = Image.createImage(screenWidth, screenHeight);
		screenGraphics = screenBuffer.getGraphics();
		background = Image.createImage(screenWidth, screenHeight);
		backgroundGraphics = background.getGraphics();
		for (int i = 0; i < screenWidth; i++) {
			backgroundGraphics.setColor(0, 127 + 128 * i / screenWidth, 0);
			backgroundGraphics.drawLine(i, 0, i, screenHeight);
		}
		setCommandListener(this);
	}

	/**
	 * Sleeps only while finish is 0, so exchange and round-end animations repaint as fast as the
	 * platform allows.
	 */
	public final void run() {
		while (true) {
			repaint();
			if (finish == 0) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * synchronized keeps one paint from overlapping another.
	 */
	public final synchronized void paint(Graphics g) {

		if (scene == 0) {
			// Missing images are swallowed here and leave null entries.
			try {
				for (int i = 0; i < 14; i++) {
					blackCards[i] = Image.createImage("/b" + i + ".png");
					redCards[i] = Image.createImage("/r" + i + ".png");
				}
				for (int i = 0; i < 13; i++) {
					img[i] = Image.createImage("/" + i + ".png");
				}
			} catch (Exception e) {
			}
			try {
				// Record 1 holds the high score as decimal text; if the store is absent or
				// unreadable, hiscore stays 0.
				RecordStore rs = RecordStore.openRecordStore("hi", false);
				hiscore = Integer.parseInt(new String(rs.getRecord(1)));
				rs.closeRecordStore();
			} catch (Exception e) {
			}
			addCommand(com_help);
			addCommand(com_exit);
			scene = 1;
			// Set to -1 so the title draws at frame 0 of the next call.
			frame = -1;
		} else if (scene == 1) {
			if (frame == 0) {
				sceneGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				int t_x = screenWidth / 2 + 150;
				int t_y = 30;
				int x_diff = -7;
				int y_diff = 10;

				// Draws a curved fan of ten backs. x steps by -7, -10, -13..., and y by 10, 9,
				// 8..., so with width 240 the x positions run 270, 263, 253, 240...
				for (int tt = 0; tt < 10; tt++) {
					trump(sceneGraphics, -1, -1, t_x, t_y, 0);
					t_x += x_diff;
					t_y += y_diff;
					x_diff -= 3;
					y_diff -= 1;
				}

				t_x = screenWidth / 2 - 190;
				t_y = 30;
				x_diff = 7;
				y_diff = 10;

				for (int tt = 0; tt < 10; tt++) {
					trump(sceneGraphics, -1, -1, t_x, t_y, 0);
					t_x += x_diff;
					t_y += y_diff;
					x_diff += 3;
					y_diff -= 1;
				}
				sceneGraphics.drawImage(img[11], screenWidth / 2, 145, Graphics.BOTTOM | Graphics.HCENTER);
				sceneGraphics.drawImage(img[7], screenWidth / 2 - 85, 40, Graphics.BOTTOM | Graphics.HCENTER);
				sceneGraphics.drawImage(img[8], screenWidth / 2 - 43, 75, Graphics.BOTTOM | Graphics.HCENTER);
				sceneGraphics.drawImage(img[9], screenWidth / 2 + 51, 75, Graphics.BOTTOM | Graphics.HCENTER);
				sceneGraphics.drawImage(img[10], screenWidth / 2 + 95, 40, Graphics.BOTTOM | Graphics.HCENTER);
				window(screenWidth / 2 - 100, 161, 201, 35);
				sceneGraphics.setColor(0xffffff);
				sceneGraphics.drawString("連続大富豪記録 " + hiscore + "回", screenWidth / 2 + 3, 187, Graphics.BOTTOM | Graphics.HCENTER);
				screenGraphics.drawImage(sceneBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				sceneGraphics.setFont(Font.getDefaultFont());
				// Clearing rank and streak here makes FIRE on the title start a fresh game, with
				// no exchange before it.
				for (int i = 0; i < 4; i++)
					rank[i] = -9;

				streak = 0;
			}

		} else if (scene == 2) {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 14; j++) {
					hand[i][j][0] = 0;
					hand[i][j][1] = 0;
					hand[i][j][2] = 0;
				}
			}
			for (int i = 0; i < 4; i++)
				num[i] = 0;

			// cards[k] = m marks slot k as going to seat m-1. Thirteen passes of four seats give
			// each seat exactly 13 slots.
			byte[] cards = new byte[52];
			byte lefts = 52;
			for (int c = 0; c < 13; c++) {
				for (int m = 1; m < 5; m++) {
					int dan = ransu(lefts);
					lefts--;
					int j = -1;
					// Walks to the dan-th empty slot, counting from zero. With cards {0,2,0}, dan
					// 1 skips the empty slot 0, passes the filled slot 1 without counting it, and
					// stops at j=2.
					do {
						j++;
						dan--;
						if (cards[j] > 0) { dan++; }
					} while (dan >= 0);
					cards[j] = (byte) m;
				}
			}

			// Slot i is the card of rank i/4 and suit i%4. Slots are read in ascending order, so
			// each hand comes out sorted by rank.
			for (int i = 0; i < 52; i++) {
				byte x = (byte) (i % 4);
				byte y = (byte) (i / 4);
				int dan = cards[i] - 1;
				hand[dan][num[dan]][0] = y;
				hand[dan][num[dan]][1] = x;
				num[dan]++;
				// In the first round, the holder of slot 3 (rank 0, suit 3) leads.
				if (rank[0] == -9 && x == 3 && y == 0)
					turn = dan;
			}

			// In later rounds, the previous round's last-place seat leads.
			if (rank[0] > -9)
				for (int i = 0; i < 4; i++)
					if (rank[i] == -1) turn = i;

			// ジョーカー
			int v = ransu(4);
			// The joker is appended after the sorted cards, so it sits at the end of its hand.
			hand[v][num[v]][0] = 13;
			hand[v][num[v]][1] = 13;
			hand[v][num[v]][2] = 0;
			num[v]++;
			ground = 0;
			ground_maisu = 0;
			kakumei = 1;
			hand_x = 0;
			last = -1;
			scene = 3;
			draw_type = 1;
			// After the first round, finish 2 sends scene 3 into the exchange.
			if (rank[0] > -9)
				finish = 2;
			else
				finish = 0;
		} else if (scene == 3) {

			// Everyone else passed since last played, so the table clears and that seat leads.
			if (last == turn) {
				ground = -1;
				if (kakumei < 0)
					ground = 99;
				ground_maisu = 0;
			}

			// Puts the cursor on the weakest card that can beat ground. Normal mode keeps the
			// smallest index with rank > ground: ranks {1,3,5,9} with ground 4 give hand_x 2. If
			// no card qualifies, hand_x stays 0.
			if (frame == 0 && turn == 0) {
				hand_x = 0;
				if (kakumei > 0) {
					for (int i = num[0] - 1; i > -1; i--)
						if (hand[0][i][0] > ground) hand_x = i;
				} else {
					for (int i = 0; i < num[0]; i++)
						if (hand[0][i][0] < ground) hand_x = i;
				}
			}

			if (draw_type < 2) {
				// Repaints everything above the bottom 95 rows; the gradient varies only
				// horizontally, so the vertical offset does not change its look.
				sceneGraphics.drawImage(background, 0, -95, Graphics.TOP | Graphics.LEFT);
				for (int i = 1; i < 4; i++) {
					int x = 2;
					int y = 21;
					if (i == 2) {
						x = screenWidth / 2 - 121;
						y = 2;
					} else if (i == 3) {
						x = screenWidth - 92;
						y = 21;
					}
					sceneGraphics.drawImage(img[5], x, y, Graphics.TOP | Graphics.LEFT);
					if (turn == i) {
						sceneGraphics.setColor(255, 0, 0);
						sceneGraphics.fillRect(x + 3, y + 3, 84, 27);
					} else if (last == i) {
						sceneGraphics.setColor(50, 67, 149);
						sceneGraphics.fillRect(x + 3, y + 3, 84, 27);
					}
					if (rank[i] > -9) {
						sceneGraphics.drawImage(img[8 + rank[i]], x, y, Graphics.TOP | Graphics.LEFT);
					} else {
						sceneGraphics.drawImage(img[12], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
				for (int i = 1; i < 4; i++) {
					int x = 0;
					int y = 55;
					if (i == 2) {
						x = screenWidth / 2 - 30;
						y = -40;
					} else if (i == 3) {
						// Right-aligns seat 3's fan, 6 px per card.
						x = screenWidth - 50 - 6 * num[3];
					}
					for (int j = 0; j < num[i]; j++) {
						trump(sceneGraphics, -1, -1, x + 6 * j, y, 1);
					}
				}
				if (kakumei < 0) {
					sceneGraphics.drawImage(img[6], screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
				}
				// Centers the played cards 25 px apart; with ground_maisu 2 they start at
				// screenWidth/2 - 36 and screenWidth/2 - 11.
				for (int i = 0; i < ground_maisu; i++) {
					trump(sceneGraphics, hand[4][i][0], hand[4][i][1], screenWidth / 2 - 12 - 12 * ground_maisu + 25
							* i, 63, 0);
				}
			}
			if (0 < draw_type && draw_type < 3) {
				sceneGraphics.drawImage(background, 0, screenHeight - 95, Graphics.TOP | Graphics.LEFT);
				sceneGraphics.drawImage(img[5], screenWidth / 2 - 232, screenHeight - 65, Graphics.TOP | Graphics.LEFT);
				if (turn == 0) {
					sceneGraphics.setColor(255, 0, 0);
					sceneGraphics.fillRect(screenWidth / 2 - 229, screenHeight - 62, 84, 27);
				} else if (last == 0) {
					sceneGraphics.setColor(50, 67, 149);
					sceneGraphics.fillRect(screenWidth / 2 - 229, screenHeight - 62, 84, 27);
				}
				if (rank[0] > -9) {
					sceneGraphics.drawImage(img[8 + rank[0]], screenWidth / 2 - 232, screenHeight - 65, Graphics.TOP | Graphics.LEFT);
				} else {
					sceneGraphics.drawImage(img[12], screenWidth / 2 - 232, screenHeight - 65, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < num[0]; i++) {
					// During the exchange animation (finish 3), flagged cards are left out here
					// because scene 9 draws them in motion.
					if (finish != 3 || hand[0][i][2] == 0)
						trump(sceneGraphics, hand[0][i][0], hand[0][i][1], screenWidth / 2 - 141 + 25 * i,
							screenHeight - 75 - 20 * hand[0][i][2], 1);
				}
			}
			if (rank[0] == 2 && streak > 1) {
				sceneGraphics.setColor(0xffffff);
				sceneGraphics.drawString(streak + "連続", 2, screenHeight - 67, Graphics.LEFT | Graphics.BOTTOM);
			}
			// The exchange dialog shows for finish 2 and 3.
			if (finish > 1) {
				window(screenWidth / 2 - 140, 63, 280, 52);
				sceneGraphics.setColor(0xffffff);
				sceneGraphics.drawString("【 カード交換 】", screenWidth / 2, 68, Graphics.TOP | Graphics.HCENTER);
				if (rank[0] > 0) {
					sceneGraphics.drawString("いらないカードを" + rank[0] + "枚選んで下さい", screenWidth / 2, 88, Graphics.TOP | Graphics.HCENTER);
				} else {
					// Seat 0 gives up 1 - rank[0] cards: one for rank 0, two for rank -1.
					sceneGraphics.drawString("強いカードが" + (1 - rank[0]) + "枚交換されます", screenWidth / 2, 88, Graphics.TOP | Graphics.HCENTER);
				}
			}
			screenGraphics.drawImage(sceneBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Picks the next scene from finish; 1 and 3 start animations, so frame is reset.
			if (finish == 0) {
				scene = 6;
			} else if (finish == 1) {
				System.gc();
				scene = 7;
				frame = -1;
			} else if (finish == 2) {
				scene = 8;
			} else if (finish == 3) {
				System.gc();
				scene = 9;
				frame = -1;
			}
		} else if (scene == 6) {
			// Recopying sceneBuffer wipes the cursor drawn on the previous call before it is drawn
			// again below.
			if (draw_type == 3) {
				screenGraphics.drawImage(sceneBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			if (turn != 0) {
				boolean pass = false;
				for (int u = 0; u < num[turn]; u++) {
					hand[turn][u][2] = 0;
				}
				// 出せる階段の先頭
				byte v1 = -1;
				// Finds suited runs of three or more that also reach ground_maisu. A run is
				// extended when a later card has the same suit and rank hand[m][0] + combo; other
				// suits in between are skipped.
				for (int m = 0; m < num[turn] - 2; m++) {
					int combo = 1;
					for (int j = m + 1; j < num[turn]; j++) {
						if (hand[turn][m][1] == hand[turn][j][1] && hand[turn][m][0] + combo == hand[turn][j][0]) {
							combo++;
							if (combo > 2 && combo >= ground_maisu) {
								int head = m;
								if (kakumei < 0)
									head = j;
								// The run's weakest end (m) is compared in normal mode and its top
								// end (j) in revolution. Normal mode keeps the first qualifying
								// head, while revolution keeps overwriting with later ones.
								if (hand[turn][head][0] * kakumei > ground * kakumei){
									if(kakumei < 0 || v1 < 0)
										v1 = (byte) head;
								}
							}
						}
					}
				}

				// A joker on top (ground 13) or an empty hand forces a pass.
				if (ground != 13 && 1 <= num[turn]) {
					byte v2 = -1;
					byte v3;
					int ts = 0;
					// Leading: a four-of-a-kind goes first, then a run, then the weakest rank.
					if (ground_maisu == 0) {
						byte[] num_h = new byte[14];
						v2 = -1;
						// v3 is the strongest rank in the current direction, and a four-of-a-kind
						// of that rank is not led.
						v3 = 12;
						if (kakumei < 0) v3 = 0;
							for (int i = 0; i < num[turn]; i++) {
								num_h[hand[turn][i][0]]++;
								if (num_h[hand[turn][i][0]] > 3) v2 = hand[turn][i][0];
							}
						if (-1 < v2 && v2 != v3) {
							for (int i = 0; i < num[turn]; i++) {
								if (v2 == hand[turn][i][0])
									hand[turn][i][2] = 1;
							}
							deal(turn);
						} else if (v1 > -1 && (kakumei * v1 < kakumei * (num[turn] / 2 - 1) || ransu(num[turn]) < 2)) {
							if (kakumei > 0) {
								ts = 0;
								// Flags each card of the head's suit whose rank climbs by one from
								// the head, so the whole run is played, even if it is longer than
								// needed.
								for (int m = v1; m < num[turn]; m++) {
									if (hand[turn][m][1] == hand[turn][v1][1] && hand[turn][m][0] == hand[turn][v1][0] + ts) {
										ts++;
										hand[turn][m][2] = 1;
									}
								}
								deal(turn);
							} else {
								ts = 0;
								// Revolution mode walks toward lower indexes, with ranks
								// descending from the head.
								for (int m = v1; m > -1; m--) {
									if (hand[turn][m][1] == hand[turn][v1][1] && hand[turn][m][0] == hand[turn][v1][0] + ts) {
										ts--;
										hand[turn][m][2] = 1;
									}
								}
								deal(turn);
							}
						} else {
							// Plays every card of the weakest rank: index 0 normally, or the last
							// index in revolution, stepping past a trailing joker when more than
							// two cards remain.
							int j = 0;
							if (kakumei < 0) {
								j = num[turn] - 1;
								if (num[turn] > 2 && hand[turn][j][0] == 13)
									j--;
							}
							v2 = hand[turn][j][0];
							for (int i = 0; i < num[turn]; i++) {
								if (v2 == hand[turn][i][0])
									hand[turn][i][2] = 1;
							}
							deal(turn);
						}
					} else if (ground_type == 0) {
						// Answers a same-rank play on the table, using a count of cards per rank.
						byte[] num_h = new byte[14];
						for (int i = 0; i < num[turn]; i++)
							num_h[hand[turn][i][0]]++;
						// In normal mode, strongest ends as the highest non-joker rank held;
						// ranks_held counts distinct ranks, joker included.
						byte strongest = hand[turn][0][0];
						byte ranks_held = 0;
						for (int i = 0; i < 14; i++)
							if (num_h[i] > 0) {
								ranks_held++;
								if (kakumei > 0 && i < 13)
									strongest = (byte) i;
							}
						v2 = -1;
						int c = 0;
						// Scanning down from 12, v2 ends at the lowest rank above ground held
						// exactly ground_maisu times, and c counts how many ranks matched.
						if (kakumei > 0) {
							for (int i = 12; i > -1; i--)
								if (i > ground && ground_maisu == num_h[i]) {
									v2 = (byte) i;
									c++;
								}
							if (v2 < 0) {
								for (int i = 12; i > -1; i--)
									if (i > ground && ground_maisu < num_h[i]) {
										// Splitting a bigger group is likelier for strong ranks
										// and with few distinct ranks in hand. For i=12, ransu(1)
										// is 0, so it passes whenever ransu(ranks_held) < 4.
										if (ransu(13 - i) + ransu(ranks_held) < 4) {
											v2 = (byte) i;
											c++;
										}
									}
							}
						} else {
							for (int i = 0; i < 13; i++)
								if (i < ground && ground_maisu == num_h[i]) {
									v2 = (byte) i;
									c++;
								}
							if (v2 < 0) {
								for (int i = 0; i < 13; i++)
									if (i < ground && ground_maisu < num_h[i]) {
										if (ransu(i + 1) + ransu(ranks_held) < 4) {
											v2 = (byte) i;
											c++;
										}
									}
							}
						}
						// When the match count c equals strongest, the seat passes unless
						// ransu(num[turn]) is 0 or 1.
						if (c == strongest) {
							int con = ransu(num[turn]);
							if (con > 1) {
								v2 = -1;
								ts = 0;
							}
						} else if (0 == c) {
							// No match: with odds of 2 in num[turn], use the joker, either alone
							// or to fill a group one card short.
							if (num_h[13] > 0) {
								int con = ransu(num[turn]);
								if (con < 2) {
									// When one card is needed, the joker alone (rank 13) is
									// played.
									if (ground_maisu == 1) {
										v2 = 13;
									} else {
										if (kakumei > 0) {
											for (int i = 12; i > -1; i--)
												if (i > ground && ground_maisu - 1 == num_h[i]) {
													v2 = (byte) i;
													c++;
												}
										} else {
											for (int i = 0; i < 13; i++)
												if (i < ground && ground_maisu - 1 == num_h[i]) {
													v2 = (byte) i;
													c++;
												}
										}
										// Flags the last card, where the joker sits, to fill the
										// group one card short.
										if (c > 0)
											hand[turn][num[turn] - 1][2] = 1;
									}
								}
							}
						}
						if (v2 >= 0) {
							// Flags only the first ground_maisu cards of rank v2, so a larger
							// group is split.
							int h = ground_maisu;
							for (int i = 0; i < num[turn]; i++) {
								if (hand[turn][i][0] == v2) {
									if (h > 0)
										hand[turn][i][2] = 1;
									h--;
								}
							}

							if (-1 == deal(turn)) {
								pass = true;
							}
						} else {
							// No candidate rank, so the seat passes and the table redraws for the
							// next seat.
							turn++;
							if (turn > 3) turn = 0;
							frame = -1;
							draw_type = 1;
							scene = 3;
						}
						if (pass) {
							turn++;
							if (turn > 3) turn = 0;
							frame = -1;
							draw_type = 1;
							scene = 3;
						}
					} else {
						// A sequence is on the table, so only a run from v1 can answer it.
						if (v1 > -1) {
							if (kakumei > 0) {
								ts = 0;
								for (int m = v1; m < num[turn]; m++) {
									if (hand[turn][m][1] == hand[turn][v1][1] && hand[turn][m][0] == hand[turn][v1][0] + ts) {
										ts++;
										hand[turn][m][2] = 1;
									}
								}
								deal(turn);
							} else {
								ts = 0;
								for (int m = v1; m > -1; m--) {
									if (hand[turn][m][1] == hand[turn][v1][1] && hand[turn][m][0] == hand[turn][v1][0] + ts) {
										ts--;
										hand[turn][m][2] = 1;
									}
								}
								if (-1 == deal(turn)) {
									pass = true;
								}
							}
						} else {
							pass = true;
						}
						if (pass) {
							turn++;
							if (turn > 3) turn = 0;
							frame = -1;
							draw_type = 1;
							scene = 3;
						}
					}
				} else {
					// The seat can't play, so the turn moves on.
					turn++;
					if (turn > 3) turn = 0;
					frame = -1;
					draw_type = 1;
					scene = 3;
				}
			} else {
				// A seat that has gone out is skipped.
				if (num[turn] < 1) {
					turn++;
					if (turn > 3) turn = 0;
					frame = -1;
					draw_type = 1;
					scene = 3;
				} else {
					// The cursor rises 20 px with a selected card. draw_type 3 stops scene 3 from
					// redrawing, so the next call only recopies sceneBuffer and redraws the
					// cursor.
					screenGraphics.drawImage(img[4], screenWidth / 2 - 142 + hand_x * 25, screenHeight - 101 - 20
							* hand[0][hand_x][2], Graphics.TOP | Graphics.LEFT); // カード位置
					draw_type = 3;
				}
			}
		} else if (scene == 4) {
			// The help text is drawn once, on frame 0, and stays on screenBuffer.
			if (frame == 0) {
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				screenGraphics.setColor(0);
				screenGraphics.drawString("■ルール", 0, 0, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・オーソドックスな大富豪（又は大貧民）ゲームです。", 0, 20, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・大富豪の繁栄を続け、連続記録に挑戦しよう！", 0, 40, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("■操作説明", 0, 60, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・ジョイスティック「上」＝出すカードを決定", 0, 80, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・ジョイスティック「下」＝選んだカードの取消", 0, 100, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・ジョイスティック「左右」＝出すカードの選択", 0, 120, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・ジョイスティック「決定」＝カードを場に出す", 0, 140, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・ソフトキー１「リセット」＝タイトル画面に戻る", 0, 160, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawString("・ソフトキー２「パス」＝パスして順番を見送る", 0, 180, Graphics.TOP | Graphics.LEFT);
			}
		} else if (scene == 7) {
			screenGraphics.drawImage(sceneBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			// For frames 0 to 3, a changed badge slides out downward while the new one slides in
			// from 40 px above; at frame 2 the new badge sits 20 px above its place.
			for (int i = 0; i < 4; i++) {
				int x = screenWidth / 2 - 232;
				int y = screenHeight - 65;
				if (i == 1) {
					x = 2;
					y = 21;
				} else if (i == 2) {
					x = screenWidth / 2 - 121;
					y = 2;
				} else if (i == 3) {
					x = screenWidth - 92;
					y = 21;
				}
				screenGraphics.drawImage(img[5], x, y, Graphics.TOP | Graphics.LEFT);
				if (rank[i] != new_rank[i]) {
					if (frame < 4){
						if(rank[i] > -9){
							screenGraphics.drawImage(img[8 + rank[i]], x, y + 10 * frame, Graphics.TOP | Graphics.LEFT);
						} else {
							screenGraphics.drawImage(img[12], x, y + 10 * frame, Graphics.TOP | Graphics.LEFT);
						}
					}
					screenGraphics.drawImage(img[8 + new_rank[i]], x, y - 10 * (4 - frame), Graphics.TOP | Graphics.LEFT);
				} else {
					screenGraphics.drawImage(img[8 + new_rank[i]], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Frame 4 ends the animation. A first-place finish for seat 0 extends streak, and any
			// other finish resets it.
			if (frame > 3) {
				if (new_rank[0] == 2) {
					streak++;
					if (streak > hiscore) {
						hiscore = streak;
						try {
							// Creates the store if needed and writes record 1 as decimal text;
							// storage errors are ignored.
							RecordStore rs = RecordStore.openRecordStore("hi", true);
							byte data[] = Integer.toString(hiscore).getBytes();
							if (rs.getNumRecords() < 1) {
								rs.addRecord(data, 0, data.length);
							} else {
								rs.setRecord(1, data, 0, data.length);
							}
							rs.closeRecordStore();
						} catch (Exception e) {
						}
					}
				} else {
					streak = 0;
				}
				for (int i = 0; i < 4; i++)
					rank[i] = new_rank[i];
				// rank now holds this round's results, so the next deal leads with the last-place
				// seat and starts the exchange.
				scene = 2;
			}
		} else if (scene == 8) {
			screenGraphics.drawImage(sceneBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Seat 0 picks cards only when it ranked 1 or 2; otherwise the exchange starts at
			// once.
			if (rank[0] < 1) {
				finish = 3;
			}

			if (finish != 2) {
				for (int i = 0; i < 4; i++) {
					// Auto-selects each remaining seat's cards. Rank -1 gives its two last
					// (strongest) cards, rank 0 its last card, rank 1 its first card, and rank 2
					// its first two.
					if (i != 0 || rank[0] < 1) {
						if (rank[i] == -1) {
							hand[i][num[i] - 1][2] = 1;
							hand[i][num[i] - 2][2] = 1;
						} else if (rank[i] == 0) {
							hand[i][num[i] - 1][2] = 1;
						} else if (rank[i] == 1) {
							hand[i][0][2] = 1;
						} else {
							hand[i][0][2] = 1;
							hand[i][1][2] = 1;
						}
					}
				}
				scene = 3;
				frame = -1;
				draw_type = 1;
			} else {
				// While waiting for seat 0's choice, this scene only draws the cursor.
				screenGraphics.drawImage(img[4], screenWidth / 2 - 142 + hand_x * 25, screenHeight - 101 - 20
						* hand[0][hand_x][2], Graphics.TOP | Graphics.LEFT); // カード位置
			}
		} else if (scene == 9) {
			screenGraphics.drawImage(sceneBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Flagged cards of seat 0 rise 50 px per frame up to frame 6, then descend until frame
			// 12. The swap at frame 6 leaves the received cards in the same flagged slots, so
			// those are the cards that come down.
			for (int i = 0; i < num[0]; i++) {
				if (hand[0][i][2] > 0) {
					if (frame < 7) {
						trump(screenGraphics, hand[0][i][0], hand[0][i][1], screenWidth / 2 - 141 + 25 * i,
								screenHeight - 95 - frame * 50, 1);
					} else {
						trump(screenGraphics, hand[0][i][0], hand[0][i][1], screenWidth / 2 - 141 + 25 * i,
								screenHeight - 95 - (12 - frame) * 50, 1);
					}
				}
			}
			// Seat 2 swaps two flagged cards with seat -1, then seat 1 swaps one with seat 0. This
			// relies on each rank appearing in the previous round.
			if (frame == 6) {
				int n_rk1 = 0;
				int n_rk2 = 0;
				for (int i = 0; i < 4; i++) {
					if (rank[i] == 2)
						n_rk2 = i;
					else if (rank[i] == -1) {
						n_rk1 = i;
					}
				}
				change_card(n_rk1, n_rk2, 2);
				for (int i = 0; i < 4; i++) {
					if (rank[i] == 1)
						n_rk2 = i;
					else if (rank[i] == 0) {
						n_rk1 = i;
					}
				}
				change_card(n_rk1, n_rk2, 1);
				
			} else if (frame > 11) {
				// At frame 12 every hand is re-sorted, and play resumes.
				for (int i = 0; i < 4; i++) {
					sort_card(i);
				}
				finish = 0;
				scene = 3;
				draw_type = 1;
			}

		}
		// The bottom 31 rows are always covered in white after the buffer is copied.
		g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.fillRect(0, screenHeight - 31, screenWidth, 31);
		// Each scene's animation timing counts on this single increment per paint.
		frame++;
	}

	// 選択済みのカードを交換する
	private static final void change_card(int from_num, int to_num, int count) {
		// Pairs the i-th flagged card of to_num with the next flagged card of from_num and swaps
		// rank and suit, leaving flags set. from_num needs at least as many flagged cards as
		// to_num, or j runs past them. If slots 0 and 1 of to_num and slots 12 and 13 of from_num
		// are flagged, 0 swaps with 12 and 1 with 13.
		int j = 0;
		for (int i = 0; i < num[to_num]; i++) {
			if (hand[to_num][i][2] > 0) {
				while (hand[from_num][j][2] == 0) {
					j++;
				}

				byte c1 = hand[to_num][i][0];
				hand[to_num][i][0] = hand[from_num][j][0];
				hand[from_num][j][0] = c1;
				byte c2 = hand[to_num][i][1];
				hand[to_num][i][1] = hand[from_num][j][1];
				hand[from_num][j][1] = c2;
				j++;
			}
		}

	}

	// 交換したカードを抜き出し、並び順の位置に入れ直す
	private static final void sort_card(int selectindex) {
		// Holds at most two cards, so no more than two may be flagged in one hand.
		byte[][] temp = new byte[2][2];
		int cnt_tem = 0;
		for (int i = 0; i < num[selectindex]; i++) {
			if (hand[selectindex][i][2] > 0) {
				temp[cnt_tem][0] = hand[selectindex][i][0];
				temp[cnt_tem][1] = hand[selectindex][i][1];
				cnt_tem++;

				for (int j = i; j < num[selectindex] - 1; j++) {
					hand[selectindex][j][0] = hand[selectindex][j + 1][0];
					hand[selectindex][j][1] = hand[selectindex][j + 1][1];
					hand[selectindex][j][2] = hand[selectindex][j + 1][2];
				}

				hand[selectindex][num[selectindex] - 1][0] = 0;
				hand[selectindex][num[selectindex] - 1][1] = 0;
				// Flag -1 marks the vacated end slot, so the insertion scan below stops there.
				hand[selectindex][num[selectindex] - 1][2] = -1;

				// Rechecks index i, since a new card has just shifted into it.
				i--;
			}
		}

		for (int newcard = 0; newcard < cnt_tem; newcard++) {
			int index;
			// Stops at the first card whose rank is not below the new card, or at a vacated slot.
			// Removing rank 9 from {5,7,9,x} and inserting 3 places 3 at index 0 and gives
			// {3,5,7,9}.
			for (index = 0; temp[newcard][0] > hand[selectindex][index][0] && hand[selectindex][index][2] == 0; index++) {
			}
			for (int j = num[selectindex] - 1; j > index; j--) {
				hand[selectindex][j][0] = hand[selectindex][j - 1][0];
				hand[selectindex][j][1] = hand[selectindex][j - 1][1];
				hand[selectindex][j][2] = hand[selectindex][j - 1][2];
			}
			hand[selectindex][index][0] = temp[newcard][0];
			hand[selectindex][index][1] = temp[newcard][1];
			hand[selectindex][index][2] = 0;
		}

	}

	/**
	 * nn is the rank (-1 for a face-down card, 13 for the joker) and nst the suit; mode > 0 adds a
	 * dark shadow offset 7 px.
	 */
	private static final void trump(Graphics g, int nn, int nst, int nx, int ny, int mode) {
		if (mode > 0) {
			g.setColor(0, 0x6e, 0);
			g.fillRoundRect(nx + 7, ny + 7, 48, 71, 8, 8);
		}

		g.setColor(128, 128, 128);
		g.fillRoundRect(nx + 1, ny + 1, 47, 70, 8, 8);
		g.setColor(0xffffff);
		g.fillRoundRect(nx + 1, ny + 1, 46, 69, 8, 8);

		g.setColor(0);
		g.drawRoundRect(nx, ny, 48, 71, 8, 8); // ふちどり
		if (nn < 0)
			g.drawImage(redCards[13], nx + 3, ny + 3, Graphics.TOP | Graphics.LEFT); // 裏向き
		else if (nn == 13)
			g.drawImage(blackCards[13], nx + 3, ny + 3, Graphics.TOP | Graphics.LEFT);
		else {
			// Suits 0 and 2 take black faces, and the others red.
			if (nst == 0 || nst == 2)
				g.drawImage(blackCards[nn], nx + 3, ny + 3, Graphics.TOP | Graphics.LEFT); // 数字
			else
				g.drawImage(redCards[nn], nx + 3, ny + 3, Graphics.TOP | Graphics.LEFT); // 数字
			g.drawImage(img[nst], nx + 3, ny + 23, Graphics.TOP | Graphics.LEFT); // スート
		}
	}

	/**
	 * Returns 0 and plays the cards, or returns -1 and changes nothing. cd_man ends as the rank
	 * compared with ground, and cd_shu as -1 for a single card, 0 for a group, 1 for a run.
	 */
	private final static int deal(int np) {
		byte cd_man = -1;
		byte maisu = 0;
		int cd_shu = -1; // 0:同数 1:階段
		byte kaidan_skip = 0;
		byte cd_tmp = -1;
		byte cd_suit = -1;
		boolean flg_joker = false;
		for(int i = 0; i < num[np]; i++){
			if(hand[np][i][2] > 0){
				// The first flagged card fixes the starting rank and the suit.
				if(cd_man < 0){
					cd_man = hand[np][i][0];
					cd_tmp = hand[np][i][0];
					cd_suit = hand[np][i][1];
				} else if (hand[np][i][0] == 13) {
					flg_joker = true;
				} else if (cd_man == hand[np][i][0]) {
					// A repeated rank makes a group, and mixing a group with a run fails.
					if (cd_shu > 0) return -1;
					cd_shu = 0;
				} else {
					// A run must keep one suit and climb by one, or by two when a joker fills the
					// gap.
					if (hand[np][i][1] != cd_suit) return -1;
					if (cd_shu == 0) return -1;
					if (hand[np][i][0] == cd_man + 1) {
						cd_shu = 1;
						cd_man = hand[np][i][0];
					} else {
						if (hand[np][i][0] != cd_man + 2) return -1;
						kaidan_skip++;
						cd_shu = 1;
						cd_man = hand[np][i][0];
					}
				}
				maisu++;
			}
		}

		// A run with a joker may have at most one gap. Without a joker it needs no gap and at
		// least three cards.
		if (cd_shu > 0) {
			if (flg_joker) {
				if (kaidan_skip > 1) return -1;
				// Normal mode compares a run by its lowest card, and revolution mode by its
				// highest.
				if (kakumei > 0) cd_man = cd_tmp;
			} else {
				if (kaidan_skip > 0) return -1;
				if (maisu < 3) return -1;
				if (kakumei > 0) cd_man = cd_tmp;
			}
		}
		// Accepts a matching group that beats ground, any play on an empty table, a run that beats
		// a run with at least as many cards, or, in revolution, a joker-led play of matching size.
		// In revolution, threes beat ground 5 because -3 > -5.
		if (ground != 13 && ((cd_shu < 1 && ground_type == 0 && cd_man * kakumei > ground * kakumei && maisu == ground_maisu) || (ground_maisu == 0 && maisu > 0) || (cd_shu > 0 && ground_type == 1 && cd_man * kakumei > ground * kakumei && maisu >= ground_maisu) || (kakumei < 0 && cd_man == 13 && ground_maisu == maisu))) {
			ground = cd_man;
			ground_maisu = maisu;
			ground_type = 0;
			if(cd_shu > 0) ground_type = 1;
			last = np;
			byte maisu_h = 0;
			for(int i = 0; i < num[np]; i++){
				if(hand[np][i][2] > 0){
					hand[4][maisu_h][0] = hand[np][i][0];
					hand[4][maisu_h][1] = hand[np][i][1];
					// Copies flagged cards to hand[4] and closes the gap; i-- rechecks the slot
					// that shifted in.
					for(int j = i; j < num[np] - 1; j++){
						 hand[np][j][0] = hand[np][j+1][0];
						 hand[np][j][1] = hand[np][j+1][1];
						 hand[np][j][2] = hand[np][j+1][2];
					}
					hand[np][num[np] - 1][0] = 0;
					hand[np][num[np] - 1][1] = 0;
					hand[np][num[np] - 1][2] = 0;
					maisu_h++;
					i--;
				}
			}
			num[np] -= maisu;
			turn++;
			if(turn > 3) turn = 0;
			frame = -1;
			scene = 3;
			draw_type = 1;
			// Finish order sets new_rank: the first seat out gets 3-1 = 2, then 1, then 0. When
			// three are out, the remaining seat gets -1 and the round ends.
			if (num[np] == 0) {
				int finished = 0;
				for (int j = 0; j < 4; j++) if (num[j] == 0) finished++;
				new_rank[np] = (byte) (3 - finished);
				if (finished >= 3) {
					finish = 1;
					for (int j = 0; j < 4; j++) {
						if (num[j] > 0) new_rank[j] = -1;
					}
				}
			}
			// Playing four or more of a kind flips the revolution.
			if (ground_maisu > 3 && ground_type == 0) kakumei *= -1;
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Takes the absolute value of a random int modulo par_scope; for example, t = -17 with
	 * par_scope 4 gives 1.
	 */
	private final int ransu(int par_scope) {
		int t = rnd.nextInt();
		if (t < 0) t = -t;
		return t % par_scope;
	}

	/**
	 * Draws a panel on sceneBuffer: a grey shadow, a white edge, a dark green rim and a green
	 * fill.
	 */
	private final void window(int nx, int ny, int nxw, int nyh) {
		sceneGraphics.setColor(128, 128, 128);
		sceneGraphics.fillRoundRect(nx, ny, nxw, nyh, 10, 10);
		sceneGraphics.setColor(0xffffff);
		sceneGraphics.fillRoundRect(nx, ny, nxw - 1, nyh - 1, 10, 10);
		sceneGraphics.setColor(0, 64, 0);
		sceneGraphics.fillRoundRect(nx + 3, ny + 3, nxw - 7, nyh - 7, 10, 10);
		sceneGraphics.setColor(0, 128, 0);
		sceneGraphics.fillRoundRect(nx + 4, ny + 4, nxw - 8, nyh - 8, 10, 10);
	}

	/**
	 * FIRE plays or confirms, LEFT and RIGHT move the cursor, UP selects, DOWN deselects.
	 */
	public final void keyPressed(int par_n) {
		// On the title, FIRE starts a game and swaps the soft keys.
		if (getGameAction(par_n) == FIRE) {
			if (scene == 1) {
				scene = 2;
				removeCommand(com_help);
				removeCommand(com_exit);
				addCommand(com_pass);
				addCommand(com_reset);
			} else if (scene == 8) {
				int il = 0;
				for (int i = 0; i < num[0]; i++) {
					if (hand[0][i][2] > 0)
						il++;
				}
				// The exchange is confirmed only when exactly rank[0] cards are flagged.
				if (il == rank[0]) {
					finish = 3;
				}
			} else if (scene == 6 && turn == 0) {
				// If deal rejects the selection, nothing changes and the cursor stays.
				if (deal(0) == 0) {
					hand_x = 0;
					draw_type = 1;
					scene = 3;
				}
			}
		} else if (getGameAction(par_n) == LEFT) {
			if (scene == 8 || (scene == 6 && turn == 0)) {
				hand_x--;
				// The cursor wraps: LEFT from 0 with 5 cards goes to 4.
				if (hand_x < 0) {
					hand_x = num[0] - 1;
				}
			}
		} else if (getGameAction(par_n) == RIGHT) {
			if (scene == 8 || (scene == 6 && turn == 0)) {
				hand_x++;
				if (hand_x > num[0] - 1) {
					hand_x = 0;
				}
			}
		} else if (getGameAction(par_n) == UP) {
			if (scene == 8 || (scene == 6 && turn == 0)) {
				// Unless the cursor is on a joker, clears selected non-joker cards that differ
				// from it in both rank and suit, so the selection can still form a group or a run.
				if (scene != 8 && hand[0][hand_x][0] != 13) {
					for (int i = 0; i < num[0]; i++)
						if (hand[0][i][2] > 0 && hand[0][i][0] != 13 && hand[0][i][0] != hand[0][hand_x][0] && hand[0][i][1] != hand[0][hand_x][1]) {

							hand[0][i][2] = 0;
						}
				}
				hand[0][hand_x][2] = 1;
				// Only the hand needs redrawing; scene 3 then returns to scene 6 or 8 through
				// finish.
				draw_type = 2;
				scene = 3;
			}
		}
		// DOWN is tested on its own, so it also clears the flag at the cursor.
		if (getGameAction(par_n) == DOWN) {
			if (scene == 8 || (scene == 6 && turn == 0)) {
				hand[0][hand_x][2] = 0;
				draw_type = 2;
				scene = 3;
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == com_pass) {
			// Passing is allowed only while the cursor is shown on seat 0's turn; it clears the
			// selection and hands the turn to seat 1.
			if (scene == 6 && turn == 0 && draw_type == 3) {
				turn = 1;
				for (int i = 0; i < num[0]; i++) {
					hand[0][i][2] = 0;
				}
				draw_type = 1;
				scene = 3;
				return;
			}
		} else if (command == com_help) {
			addCommand(com_back);
			removeCommand(com_exit);
			removeCommand(com_help);

			// The current scene is saved in com_flag before help shows.
			com_flag = scene;
			scene = 4;
			frame = -1;

		} else if (command == com_back) {
			removeCommand(com_back);
			addCommand(com_help);
			addCommand(com_exit);
			// Back always returns to the title.
			scene = 1;
			frame = -1;
		} else if (command == com_exit) {

			app.notifyDestroyed();
		} else if (command == com_reset) {
			removeCommand(com_pass);
			removeCommand(com_reset);
			addCommand(com_exit);
			addCommand(com_help);
			// The title's frame 0 clears rank and streak, so reset starts a fresh game.
			scene = 1;
			frame = -1;
		}
	}
}
