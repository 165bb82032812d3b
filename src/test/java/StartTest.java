import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startReadsTheDataAndShowsTheTitleMenu() throws Exception {
		Emulator.start();
		assertEquals(10, Emulator.num("gameState"));
		assertNotSame("TM is loaded by the emulator's MIDlet class loader", getClass().getClassLoader(), Emulator.midlet.getClass().getClassLoader());
		assertEquals(100, Emulator.num("lastSlot"));
		assertEquals("新游戏", Emulator.get(Emulator.canvas, "dataTable.titles[0]"));
		assertEquals("帮助", Emulator.get(Emulator.canvas, "dataTable.titles[2]"));
	}
}
