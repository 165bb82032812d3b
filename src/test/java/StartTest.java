/*
 * Starts the emulated game and checks the title menu and the loaded data. It checks the state and
 * loading percentage after start, and that the game class comes from a class loader other than the
 * test's. It also checks fixed values at known places in each data table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startReadsTheDataAndShowsTheTitleMenu() throws Exception {
		Emulator.start();
		assertEquals(10, Emulator.num("gameState"));
		assertNotSame("TM is loaded by the emulator's MIDlet class loader", getClass().getClassLoader(), Emulator.midlet.getClass().getClassLoader());
		assertEquals(100, Emulator.num("loadingPercent"));
		// Table entries are read through indexed path strings; index 0 and index 2 must hold the
		// expected Chinese menu texts.
		assertEquals("新游戏", Emulator.get(Emulator.canvas, "dataTable.titles[0]"));
		assertEquals("帮助", Emulator.get(Emulator.canvas, "dataTable.titles[2]"));
	}

	@Test
	public void everyTableOfTheDataLiesInItsPlaceAndSize() throws Exception {
		Emulator.start();
		Object data = Emulator.get(Emulator.canvas, "dataTable");
		// The clip is the last table but one: a table of the wrong size or order shifts it.
		assertArrayEquals(new byte[] { 2, 74, 58, 64, 4, 1, 25, 68, (byte) 133, 96, 4, 24, 32, 0 }, (byte[]) Emulator.get(data, "rawData"));
		assertArrayEquals(new byte[] { 2, 6, 4, 0, 2, 4, 0, 0 }, (byte[]) Emulator.get(data, "mapLayers[0]"));
		assertEquals(1000, ((short[][]) Emulator.get(data, "frameData"))[0][3]);
		assertEquals("继续游戏", Emulator.get(data, "menuTexts[0][0]"));
		assertEquals("退出游戏", Emulator.get(data, "menuTexts[5][0]"));
		short[][] rewards = (short[][]) Emulator.get(data, "animationData");
		byte[][] levels = (byte[][]) Emulator.get(data, "mapLayers");
		// Only indices 0 to 4 are read, so both tables need at least five rows or the loop throws.
		for (int b = 0; b < 5; b++) {
			assertTrue(rewards[b][1] > 0);
			assertTrue(levels[b][3] + levels[b][4] <= 14);
		}
	}
}
