import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The start, the title and its help. The class has a JVM and a MicroEmulator of its own (see
 * pom.xml), so no record store "hi" exists until the first test writes one.
 */
public class TitleTest {
	@Test
	public void titleShowsTheBestStreakFromRecordStoreHi() throws Exception {
		Game.start();
		Game.await(() -> Game.get("scene") == 1 && Game.get("frame") > 0);
		assertEquals(480, Game.get("screenWidth"));
		assertEquals("ヘルプ 終了", Game.labels());
		// No store "hi" yet.
		assertEquals(0, Game.get("hiscore"));

		RecordStore rs = RecordStore.openRecordStore("hi", true);
		rs.addRecord("7".getBytes(), 0, 1);
		rs.closeRecordStore();
		// Scene 0 is where a new start loads the images and the record.
		Game.set("scene", 0);
		Game.await(() -> Game.get("scene") == 1);
		assertEquals(7, Game.get("hiscore"));
	}

	@Test
	public void helpShowsTheRulesAndBackReturnsToTheTitle() throws Exception {
		Game.title();
		Game.command("com_help");
		assertEquals(4, Game.get("scene"));
		assertEquals("戻る", Game.labels());
		Game.command("com_back");
		Game.await(() -> Game.get("scene") == 1 && Game.get("frame") > 0);
		assertEquals("ヘルプ 終了", Game.labels());
	}
}
