/*
 * Checks that pressing attack toward a bonus collects it: bonus 0 (gold, value 10) adds to the
 * score, and bonus 1 (an item, value 0 to 9) goes into the inventory with its text shown as the
 * message. enterStage places bonuses on random cells, so the test moves each one by hand onto the
 * cell right of the hero, keeping the 0x20 grid bit in step. With monsterCount set to 0, no
 * monster acts.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class BonusTest
{
	@Test
	public void theHeroTakesAGoldAndAnItemBonusItFaces() throws Exception {
		Emulator.start();
		Emulator.newGame(0);
		Emulator.stopLoop();
		Emulator.enterStage(0);
		Object c = Emulator.canvas;
		Emulator.set(c, "monsterCount", 0);
		int x = (int) Emulator.num("player.tilePos.left") + 1, y = (int) Emulator.num("player.tilePos.top");
		byte[][] grid = (byte[][]) Emulator.get(c, "level.expandedGrid");
		short[][] bonuses = (short[][]) Emulator.get(c, "bonuses");
		assertEquals(10, bonuses[0][2]);
		assertTrue(bonuses[1][2] >= 0 && bonuses[1][2] < 10);
		long score = Emulator.num("score");
		for (int i = 0; i < 2; i++) {
			// Bonus i is moved onto the cell the hero faces.
			grid[bonuses[i][0]][bonuses[i][1]] &= ~0x20;
			bonuses[i][0] = (short) x;
			bonuses[i][1] = (short) y;
			grid[x][y] |= 0x20;
			// Forty-five steps pass the 40-tick message timeout before the next press.
			Emulator.step(45);
			Emulator.key('1', false);
			Emulator.step(1);
			Emulator.key('1', true);
			// A collected bonus has its value set to -1 and its grid bit cleared.
			assertEquals(-1, bonuses[i][2]);
			assertEquals(0, grid[x][y] & 0x20);
			// Moves the spent bonus off the cell so the second pass meets only bonus 1.
			bonuses[i][0] = -1;
		}
		long reward = Emulator.num("reward");
		assertEquals(-1, reward);
		assertTrue(Emulator.num("score") >= score + 4 * 5);
		Vector inventory = (Vector) Emulator.get(c, "inventory");
		assertEquals(1, inventory.size());
		byte[] item = (byte[]) inventory.elementAt(0);
		assertEquals(Emulator.get(c, "dataTable.itemTexts[" + item[0] + "][0]"), Emulator.get(c, "message"));
		assertEquals(true, Emulator.get(c, "messageShown"));
		// After 45 more steps the item message has timed out.
		Emulator.step(45);
		assertEquals(false, Emulator.get(c, "messageShown"));
	}
}
