/*
 * Fires the exit command on the title and waits until the game's MIDlet is no longer current.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitOnTheTitleEndsTheMidlet() throws Exception {
		Game.title();
		Object app = MIDletBridge.getCurrentMIDlet();
		assertSame(Game.cv.app, app);
		Game.command("com_exit");
		Game.await(() -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
