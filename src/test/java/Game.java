import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet daihugou in MicroEmulator's headless mode, as the README's start command does
 * in a window, and drives its Cv canvas. Cv keeps its state in private static fields, read and set
 * here by name. Every step holds the canvas, as paint() does, so the game's own thread cannot move
 * in between; await() lets it paint while it waits.
 */
final class Game {
	static Cv cv;

	interface Check {
		boolean ok() throws Exception;
	}

	static void start() throws Exception {
		if (cv != null)
			return;
		Headless.main(new String[] { "--device", "daihugou/device.xml", "--rms", "memory", "--appclassloader", "system",
				"daihugou" });
		// setCurrent() shows the canvas a moment after the MIDlet has started.
		long end = System.currentTimeMillis() + 10000;
		while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Cv)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Cv never shown");
			Thread.sleep(5);
		}
		cv = (Cv) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits, ten seconds at most, until the check holds; a caller that holds the lock still does. */
	static void await(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		synchronized (cv) {
			while (!check.ok()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out in scene " + get("scene"));
				cv.wait(1);
			}
		}
	}

	/** Brings the game to its title from wherever it is, as リセット or 戻る do. */
	static void title() throws Exception {
		start();
		await(() -> get("scene") == 1 || get("scene") == 4 || get("scene") == 6 || get("scene") == 8);
		if (get("scene") != 1)
			command(get("scene") == 4 ? "com_back" : "com_reset");
		await(() -> get("scene") == 1 && get("frame") > 0);
	}

	/** Deals a first game from the title and waits for the player's turn. */
	static void turn() throws Exception {
		title();
		key(Canvas.FIRE);
		shown();
	}

	/** Whether the player's turn is on screen with its cursor. */
	static boolean mine() throws Exception {
		return get("scene") == 6 && get("turn") == 0 && get("draw_type") == 3;
	}

	/** Waits until the player's turn is on screen with its cursor. */
	static void shown() throws Exception {
		await(Game::mine);
	}

	static Field field(String name) throws Exception {
		Field f = Cv.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int get(String name) throws Exception {
		synchronized (cv) {
			return ((Number) field(name).get(null)).intValue();
		}
	}

	static void set(String name, int value) throws Exception {
		synchronized (cv) {
			Field f = field(name);
			f.set(null, f.getType() == byte.class ? (Object) Byte.valueOf((byte) value) : (Object) Integer.valueOf(value));
		}
	}

	static byte[][][] hand() throws Exception {
		return (byte[][][]) field("hand").get(null);
	}

	static byte[] bytes(String name) throws Exception {
		return (byte[]) field(name).get(null);
	}

	/** Puts the cards, given as rank and suit pairs in sorted order, in the seat's hand. */
	static void give(int seat, int... cards) throws Exception {
		synchronized (cv) {
			for (int i = 0; i < 14; i++)
				hand()[seat][i] = i < cards.length / 2 ? new byte[] { (byte) cards[2 * i], (byte) cards[2 * i + 1], 0 }
						: new byte[3];
			bytes("num")[seat] = (byte) (cards.length / 2);
		}
	}

	/**
	 * The order (1 normal, -1 revolution: a seat may have led four of a rank before the player's
	 * turn) and the field: rank to beat, card count and type (0 group, 1 sequence), played by last.
	 */
	static void field(int kakumei, int ground, int count, int type, int last) throws Exception {
		set("kakumei", kakumei);
		set("ground", ground);
		set("ground_maisu", count);
		set("ground_type", type);
		set("last", last);
	}

	static boolean holds(int seat, int rank, int suit) throws Exception {
		for (int i = 0; i < bytes("num")[seat]; i++)
			if (hand()[seat][i][0] == rank && hand()[seat][i][1] == suit)
				return true;
		return false;
	}

	static boolean sorted(int seat) throws Exception {
		for (int i = 1; i < bytes("num")[seat]; i++)
			if (hand()[seat][i - 1][0] > hand()[seat][i][0])
				return false;
		return true;
	}

	/** Cv.deal(np): checks seat np's selected cards against the field and plays them. */
	static int play(int np) throws Exception {
		Method m = Cv.class.getDeclaredMethod("deal", int.class);
		m.setAccessible(true);
		synchronized (cv) {
			return ((Integer) m.invoke(null, Integer.valueOf(np))).intValue();
		}
	}

	static void key(int gameAction) {
		synchronized (cv) {
			cv.keyPressed(cv.getKeyCode(gameAction));
		}
	}

	static void command(String name) throws Exception {
		synchronized (cv) {
			cv.commandAction((Command) field(name).get(null), cv);
		}
	}

	/** The labels of the soft-key commands now on the canvas. */
	static String labels() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector<?> commands = (Vector<?>) m.invoke(cv);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < commands.size(); i++)
			s.append(((Command) commands.elementAt(i)).getLabel()).append(' ');
		return s.toString().trim();
	}
}
