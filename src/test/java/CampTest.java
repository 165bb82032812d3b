/*
 * Drives the hero in the camp (state 30) with key presses and single steps, starting each test
 * from a new game with hero row 0 and the game's own loop stopped. One test walks right and then
 * down past a zone's edge, expecting the hero to stay inside some rectangle of ZONES. The other
 * walks right under the gate and then up until the state leaves 30, expecting the entry glide 38
 * and then play 36 at stage 0.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CampTest
{
	@Before
	public void newGame() throws Exception {
		Emulator.start();
		Emulator.newGame(0);
		Emulator.stopLoop();
		assertEquals(30, Emulator.num("gameState"));
	}

	long x() throws Exception {
		return Emulator.num("player.pos.left");
	}

	long y() throws Exception {
		return Emulator.num("player.pos.top");
	}

	@Test
	public void arrowKeysWalkTheHeroInsideTheZones() throws Exception {
		long x0 = x(), y0 = y();
		Emulator.key(-4, false);
		Emulator.step(10);
		Emulator.key(-4, true);
		assertTrue(x() > x0);
		assertEquals(y0, y());
		// Down, held far past the zone's lower edge: the hero stops at the edge.
		Emulator.key('8', false);
		Emulator.step(40);
		Emulator.key('8', true);
		short[][] zones = (short[][]) Emulator.get(Emulator.canvas, "player.ZONES");
		// Zones are relative to the same floor line toCamp uses: 208 minus both bottom images and
		// the hero sprite height.
		long offset = 208 - (Integer) Emulator.call(Emulator.get(Emulator.canvas, "bottomImage"), "getHeight")
				- (Integer) Emulator.call(Emulator.get(Emulator.canvas, "bottomImage2"), "getHeight")
				- (Integer) Emulator.call(Emulator.get(Emulator.canvas, "player.sprite"), "getHeight");
		boolean inside = false;
		for (short[] z : zones)
			inside |= x() >= z[0] && x() <= z[0] + z[2] && y() >= offset + z[1] && y() <= offset + z[1] + z[3];
		assertTrue("hero at " + x() + "," + y() + " outside every zone", inside);
		assertTrue(y() > y0);
	}

	@Test
	public void steppingUpIntoTheGateEntersTheDungeon() throws Exception {
		Emulator.key('6', false);
		Emulator.step(16);
		Emulator.key('6', true);
		assertTrue(x() >= 40 && x() <= 63);
		Emulator.key('2', false);
		// At most 20 steps, so a missed gate fails the assertion instead of hanging.
		for (int i = 0; i < 20 && Emulator.num("gameState") == 30; i++)
			Emulator.step(1);
		Emulator.key('2', true);
		assertEquals("the hero glides in", 38, Emulator.num("gameState"));
		// Thirty steps are enough for the glide to reach the start.
		Emulator.step(30);
		assertEquals(36, Emulator.num("gameState"));
		assertNotNull(Emulator.get(Emulator.canvas, "level"));
		assertEquals(0, Emulator.num("stage"));
	}
}
