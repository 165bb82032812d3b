/*
 * Checks moving between stages: walking onto an exit, walking back off the start of stage 0, and a
 * hero whose hit points reach zero. Each test begins on stage 0 of a new game with the loop
 * stopped and monsterCount at zero. walkOntoTheExit places the hero beside the exit by writing its
 * tile and pixel positions. It then presses -4 and steps until gameState leaves 36 and then leaves
 * 38.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StageTest
{
	Object c;

	@Before
	public void enterStage() throws Exception {
		Emulator.start();
		Emulator.newGame(1);
		Emulator.stopLoop();
		c = Emulator.canvas;
		Emulator.enterStage(0);
		Emulator.set(c, "monsterCount", 0);
	}

	/** Puts the hero left of the exit, the one side it opens to, and walks it in. */
	void walkOntoTheExit() throws Exception {
		// When exitRow is negative, the current stage is entered again before the hero is placed,
		// so no position is built from a negative row.
		if (Emulator.num("level.exitRow") < 0) {
			Emulator.enterStage((int) Emulator.num("stage"));
			Emulator.set(c, "monsterCount", 0);
		}
		Object hero = Emulator.get(c, "player");
		// The pixel position is the tile times 31: with exitRow 5 and exitCol 3, the hero stands
		// on tile (4, 3), pixel (124, 93).
		short x = (short) (Emulator.num("level.exitRow") - 1), y = (short) Emulator.num("level.exitCol");
		Emulator.call(hero, "setMarked", false);
		Emulator.call(Emulator.get(hero, "tilePos"), "setPosition", x, y);
		Emulator.call(Emulator.get(hero, "pos"), "setPosition", (short) (x * 31), (short) (y * 31));
		Emulator.call(Emulator.get(hero, "targetPos"), "setPosition", (short) (x * 31), (short) (y * 31));
		Emulator.call(hero, "setMarked", true);
		Emulator.key(-4, false);
		Emulator.step(1);
		Emulator.key(-4, true);
		// Waits at most 15 steps while gameState is 36 and then requires 38; the second loop waits
		// up to 100 steps for 38 to end.
		for (int i = 0; i < 15 && Emulator.num("gameState") == 36; i++)
			Emulator.step(1);
		assertEquals(38, Emulator.num("gameState"));
		for (int i = 0; i < 100 && Emulator.num("gameState") == 38; i++)
			Emulator.step(1);
	}

	@Test
	public void theExitLeadsToTheNextStageAndTheLastExitToTheCamp() throws Exception {
		Object maze = Emulator.get(c, "level");
		walkOntoTheExit();
		assertEquals(36, Emulator.num("gameState"));
		assertEquals(1, Emulator.num("stage"));
		assertNotSame(maze, Emulator.get(c, "level"));
		// The hero's tile left and top must match the new level's startRow and startCol.
		assertEquals(Emulator.num("level.startRow"), Emulator.num("player.tilePos.left"));
		assertEquals(Emulator.num("level.startCol"), Emulator.num("player.tilePos.top"));
		// Stage 1 is level 0's last: its exit opens the next level.
		Emulator.set(c, "monsterCount", 0);
		walkOntoTheExit();
		assertEquals(30, Emulator.num("gameState"));
		assertNull(Emulator.get(c, "level"));
		assertEquals(1, Emulator.num("bestLevel"));
	}

	@Test
	public void theStartOfStageZeroLeadsBackToTheCamp() throws Exception {
		// Presses -4, waits 15 steps, then presses -3; gameState must reach 39 and then 30 within
		// 40 more steps, with no level left.
		Emulator.key(-4, false);
		Emulator.step(1);
		Emulator.key(-4, true);
		Emulator.step(15);
		Emulator.key(-3, false);
		Emulator.step(1);
		Emulator.key(-3, true);
		for (int i = 0; i < 15 && Emulator.num("gameState") == 36; i++)
			Emulator.step(1);
		assertEquals(39, Emulator.num("gameState"));
		Emulator.step(40);
		assertEquals(30, Emulator.num("gameState"));
		assertNull(Emulator.get(c, "level"));
	}

	@Test
	public void aDeadHeroLosesHalfItsGoldOnceAndWakesInTheCamp() throws Exception {
		// Gold of 101 halves to 50 by integer division; checking 50 again after 20 more steps
		// shows the loss is applied only once.
		Emulator.set(c, "score", 101L);
		Emulator.set(c, "player.hitPoints", (short) 0);
		Emulator.set(c, "player.targetHitPoints", (short) 0);
		for (int i = 0; i < 40 && Emulator.num("gameState") == 36; i++)
			Emulator.step(1);
		assertEquals(30, Emulator.num("gameState"));
		assertEquals(50, Emulator.num("score"));
		assertEquals(1000, Emulator.num("player.hitPoints"));
		assertEquals('g', Emulator.get(c, "player.side"));
		assertEquals(1, Emulator.num("player.layer"));
		Emulator.step(20);
		assertEquals(50, Emulator.num("score"));
	}
}
