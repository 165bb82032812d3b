/*
 * Drives saving and loading through the emulator's key presses and named field reads and writes,
 * then checks the slot names, the record count and the game fields a load brings back. Each test
 * starts from a new game with the loop stopped, so game state changes only when a test calls step
 * or presses keys. slot is the one helper that walks the menus, and saved reloads the slot list
 * before it returns the count, so each count it gives matches the record store at that moment.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest
{
	/**
	 * Canvas object of the emulated game, set again before every test; every field read or write
	 * by name goes through it.
	 */
	Object c;

	@Before
	public void camp() throws Exception {
		Emulator.start();
		Emulator.newGame(1);
		Emulator.stopLoop();
		c = Emulator.canvas;
	}

	/** Chooses entry i of the pop-up menu (1 save, 2 load), then row k of the slot list. */
	void slot(int i, int k) throws Exception {
		// Entry i takes i presses of -2 and row k takes k presses, so slot(2, 0) confirms the
		// first row without moving down.
		Emulator.key(-6, true);
		for (int n = 0; n < i; n++)
			Emulator.key(-2, true);
		Emulator.key(-6, true);
		for (int n = 0; n < k; n++)
			Emulator.key(-2, true);
		Emulator.key(-6, true);
		Emulator.key(-7, true);
	}

	String[] names() throws Exception {
		return (String[]) Emulator.get(Emulator.midlet, "saveNames");
	}

	int saved() throws Exception {
		// loadSaves runs before savedCount is read, so the count includes a save made just before.
		Emulator.call(Emulator.midlet, "loadSaves", true);
		return (Integer) Emulator.get(Emulator.midlet, "savedCount");
	}

	@Test
	public void aSavedGameComesBackWithGoldItemsStageAndHero() throws Exception {
		Emulator.set(c, "score", 777L);
		Emulator.call(c, "collectBonus", 3, 1);
		Emulator.enterStage(1);
		Emulator.set(c, "player.hitPoints", (short) 640);
		Emulator.set(c, "player.targetHitPoints", (short) 640);
		// before is taken after the gold, item and hit points are set, and the save is expected to
		// add exactly one record.
		int before = saved();
		slot(1, 2);
		assertEquals(before + 1, saved());
		// The new record comes last: with before = 3 the count becomes 4 and its name sits at row
		// 3.
		int row = saved() - 1;
		assertEquals("Lv1-2", names()[row]);
		// Play on: gold spent, the item gone, back in the camp.
		Emulator.set(c, "score", 5L);
		((Vector) Emulator.get(c, "inventory")).removeAllElements();
		Emulator.call(c, "toCamp");
		// Side is set to 'p' so the later check for 'g' cannot pass just because the value never
		// changed.
		Emulator.set(c, "player.side", 'p');
		slot(2, row);
		assertEquals(true, Emulator.get(Emulator.midlet, "hasRecord"));
		// Forty steps let the load finish before any field is read; byte 0 of the single inventory
		// entry must be 3, the first argument given to collectBonus.
		Emulator.step(40);
		assertEquals(36, Emulator.num("gameState"));
		assertEquals(777, Emulator.num("score"));
		assertEquals(1, Emulator.num("stage"));
		Vector inventory = (Vector) Emulator.get(c, "inventory");
		assertEquals(1, inventory.size());
		assertEquals(3, ((byte[]) inventory.elementAt(0))[0]);
		assertEquals(640, Emulator.num("player.hitPoints"));
		assertEquals('g', Emulator.get(c, "player.side"));
		assertEquals(1, Emulator.num("player.layer"));
	}

	@Test
	public void anEmptySlotIsRefused() throws Exception {
		Emulator.set(c, "score", 42L);
		// Nothing was saved at row 4, so the score of 42 and gameState must stay as they were and
		// the message must be the empty-slot text.
		slot(2, 4);
		assertNull(names()[4]);
		assertEquals(false, Emulator.call(Emulator.midlet, "loadSave", 4));
		assertEquals(30, Emulator.num("gameState"));
		assertEquals(42, Emulator.num("score"));
		assertEquals("存档为空", Emulator.get(c, "message"));
	}

	@Test
	public void aSaveAfterALoadOverwritesThatRecord() throws Exception {
		slot(1, 0);
		int count = saved();
		slot(2, count - 1);
		// The ids are cloned so the later comparison uses them as they were before the second
		// save.
		int[] ids = ((int[]) Emulator.get(Emulator.midlet, "recordIds")).clone();
		Emulator.set(c, "score", 9L);
		// After row count - 1 is loaded, a save is expected to write over that record: the count
		// and ids stay the same and its name becomes Lv1.
		slot(1, 4);
		assertEquals(count, saved());
		assertArrayEquals(ids, (int[]) Emulator.get(Emulator.midlet, "recordIds"));
		assertEquals("Lv1", names()[count - 1]);
		// The score is zeroed and the row loaded again, so reading 9 shows the overwrite kept the
		// new score.
		Emulator.set(c, "score", 0L);
		slot(2, count - 1);
		assertEquals(9, Emulator.num("score"));
	}

	@Test
	public void aSaveIntoARecordThatIsGoneIsReportedAsFailed() throws Exception {
		slot(1, 0);
		int count = saved();
		slot(2, count - 1);
		// The loaded row's record is deleted directly from the GameHistory store, so the next save
		// targets an id that no longer exists; the test expects the failure text and one record
		// fewer.
		RecordStore history = RecordStore.openRecordStore("GameHistory", false);
		history.deleteRecord(((int[]) Emulator.get(Emulator.midlet, "recordIds"))[count - 1]);
		history.closeRecordStore();
		slot(1, 0);
		assertEquals("存档失败", Emulator.get(c, "message"));
		assertEquals(count - 1, saved());
	}
}
