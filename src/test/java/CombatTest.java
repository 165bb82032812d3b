/*
 * Tests fights in stage 0: setup puts monster 0 of type 0 on the cell right of the hero, and only
 * it acts. rolls swaps in a Random whose nextInt always returns one value, and marker fills a free
 * slot with an attack, a layer, age 0 and lifetime 6 on the monster's cell. The tests cover a kill
 * and its gold, a side taken from unitStats, the layer and miss rules of markers, and a monster
 * attacking the hero.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class CombatTest
{
	Object c;
	Object monster;
	long x, y;

	@Before
	public void enterStage() throws Exception {
		Emulator.start();
		Emulator.newGame(0);
		Emulator.stopLoop();
		// The canvas is shared by every test in the JVM, so a fixed Random from rolls is replaced
		// first.
		Emulator.set(Emulator.canvas, "random", new Random());
		Emulator.enterStage(0);
		c = Emulator.canvas;
		x = Emulator.num("player.tilePos.left");
		y = Emulator.num("player.tilePos.top");
		// One monster of type 0, spawned on the open cell right of the hero, which faces it.
		monster = Emulator.get(c, "monsters[0]");
		Emulator.call(monster, "setMarked", false);
		Emulator.call(monster, "spawn", (int) x + 1, (int) y, 0);
		Emulator.set(c, "monsterCount", 1);
	}

	/** Every nextRandom() answers value. */
	void rolls(final int value) throws Exception {
		Emulator.set(c, "random", new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	/** A live marker of the given attack and layer on the monster's cell. */
	short[] marker(int attack, int layer) throws Exception {
		short[] slot = (short[]) Emulator.call(c, "allocMarkerSlot");
		// Layout: cell x and y, attack, 3, age 0, lifetime 6, layer, 8, 0.
		short[] values = { (short) (x + 1), (short) y, (short) attack, 3, 0, 6, (short) layer, 8, 0 };
		System.arraycopy(values, 0, slot, 0, 9);
		return slot;
	}

	long hp(Object unit) throws Exception {
		// update lets the unit act on live markers before the hit points are read, always from
		// monster 0.
		Emulator.call(unit, "update");
		return Emulator.num("monsters[0].hitPoints");
	}

	@Test
	public void theHeroStrikesAMonsterUntilItDiesAndTakesItsGold() throws Exception {
		long score = Emulator.num("score"), kills = Emulator.num("kills");
		Emulator.key('1', false);
		// Bounded at 400 steps so a fight that never ends fails instead of hanging.
		for (int i = 0; i < 400 && Emulator.get(c, "monsters[0]") != null; i++)
			Emulator.step(1);
		Emulator.key('1', true);
		assertNull(Emulator.get(c, "monsters[0]"));
		assertEquals(kills + 1, Emulator.num("kills"));
		long reward = Emulator.num("reward");
		// A reward lies in [20, 50), and the message must name it.
		assertTrue(reward >= 4 * 5 && reward < (4 + 6) * 5);
		assertEquals(score + reward, Emulator.num("score"));
		assertTrue(((String) Emulator.get(c, "message")).contains("" + reward));
		assertEquals("its cell is free", 0, (Byte) Emulator.get(c, "level.expandedGrid[" + (x + 1) + "][" + y + "]") & 0x10);
	}

	@Test
	public void aRespawnedMonsterTakesTheSideOfItsNewType() throws Exception {
		short[][] stats = (short[][]) Emulator.get(c, "dataTable.unitStats");
		// unitStats is shared, so column 3 of type 1 is restored in finally whatever the assertion
		// does.
		stats[1][3] = 1;
		try {
			Emulator.call(monster, "setMarked", false);
			Emulator.call(monster, "spawn", (int) x + 1, (int) y, 1);
			assertEquals('b', Emulator.get(monster, "side"));
		} finally {
			stats[1][3] = 0;
		}
	}

	@Test
	public void markersHitOtherLayersOnlyForAtLeastOnePoint() throws Exception {
		long full = hp(monster);
		// A marker of the monster's own layer (2) never hits it, and stays live.
		short[] own = marker(99, 2);
		assertEquals(full, hp(monster));
		assertEquals(6, own[5]);
		// Frees the unused marker by hand so it cannot hit later.
		own[5] = 0;
		// A roll of 90 of 100 misses: the hit points stay, the marker is spent.
		rolls(90);
		short[] missed = marker(99, 0);
		assertEquals(full, hp(monster));
		assertEquals(0, missed[5]);
		assertEquals(true, Emulator.get(monster, "missed"));
		Emulator.set(monster, "busy", false);
		// A hit weaker than the armor still takes one point.
		rolls(0);
		marker(0, 0);
		hp(monster);
		assertEquals(full - 1, hp(monster));
		assertEquals(1, Emulator.num("monsters[0].attackDamage"));
	}

	@Test
	public void aMonsterLocksOnToAnAdjacentHeroAndStrikesIt() throws Exception {
		Emulator.step(2);
		assertEquals(true, Emulator.get(monster, "busy"));
		assertSame(Emulator.get(c, "player"), Emulator.get(monster, "opponent"));
		assertEquals("faces the hero on its left", 2, Emulator.num("monsters[0].actionDir"));
		// Bounded at 100 steps; the hero starts at 1000 hit points.
		for (int i = 0; i < 100 && Emulator.num("player.hitPoints") == 1000; i++)
			Emulator.step(1);
		assertTrue(Emulator.num("player.hitPoints") < 1000);
	}
}
