import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MazeTest
{
	Object c;

	@Before
	public void enterStage() throws Exception {
		Emulator.start();
		Emulator.newGame(0);
		Emulator.stopLoop();
		Emulator.enterStage(0);
		c = Emulator.canvas;
		// The monsters stand still, so that only walls stop the hero.
		Emulator.set(c, "monsterCount", 0);
	}

	@Test
	public void theHeroWalksThroughAnOpenWallAndNotThroughAClosedOne() throws Exception {
		long x = Emulator.num("level.startRow"), y = Emulator.num("level.startCol");
		assertEquals(x, Emulator.num("player.tilePos.left"));
		assertEquals(y, Emulator.num("player.tilePos.top"));
		// The start is walled above and below and open to the right.
		Emulator.key(-2, false);
		Emulator.step(15);
		Emulator.key(-2, true);
		assertEquals(y, Emulator.num("player.tilePos.top"));
		Emulator.key(-4, false);
		Emulator.step(1);
		Emulator.key(-4, true);
		Emulator.step(15);
		assertEquals(x + 1, Emulator.num("player.tilePos.left"));
		assertEquals((x + 1) * 31, Emulator.num("player.pos.left"));
		assertEquals(36, Emulator.num("gameState"));
	}

	@Test
	public void aGeneratedMazeIsConnectedWithItsStartAndExitMarked() throws Exception {
		byte[][] walls = (byte[][]) Emulator.get(c, "level.wallGrid");
		int size = (int) Emulator.num("level.gridWidth");
		// Walls: 1 toward row - 1, 2 toward col - 1, 4 toward row + 1, 8 toward col + 1.
		int[][] steps = { { -1, 0, 1 }, { 0, -1, 2 }, { 1, 0, 4 }, { 0, 1, 8 } };
		boolean[][] seen = new boolean[size][size];
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		queue.add(new int[] { 0, (int) Emulator.num("level.startCol") / 2 });
		int count = 0;
		while (!queue.isEmpty()) {
			int[] p = queue.poll();
			if (p[0] < 0 || p[1] < 0 || p[0] >= size || p[1] >= size || seen[p[0]][p[1]])
				continue;
			seen[p[0]][p[1]] = true;
			count++;
			for (int[] s : steps)
				if ((walls[p[0]][p[1]] & s[2]) == 0)
					queue.add(new int[] { p[0] + s[0], p[1] + s[1] });
		}
		assertEquals(size * size, count);
		byte[][] grid = (byte[][]) Emulator.get(c, "level.expandedGrid");
		int start = grid[(int) Emulator.num("level.startRow")][(int) Emulator.num("level.startCol")];
		int exit = grid[(int) Emulator.num("level.exitRow")][(int) Emulator.num("level.exitCol")];
		assertEquals(1 | 2 | 8 | 64, start & 0x6f);
		// Stage 0 of level 0's two is not the last: its exit leads on.
		assertEquals(2 | 4 | 8 | 64, exit & 0x6f);
		// The sheets go back to the image cache once the cells are composed.
		Vector cache = (Vector) Emulator.get(Emulator.midlet, "imageCache");
		assertFalse(cache.contains("155") || cache.contains("156") || cache.contains("157"));
	}
}
