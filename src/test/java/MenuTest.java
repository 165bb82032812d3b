/*
 * Checks the overlays reached from the camp: key '5' opens the status overlay, where the hero
 * still heals, and the right soft key returns. The pop-up's sound entry mutes and unmutes clips,
 * and its help entry shows the about form until its back command. Pausing opens the pop-up muted.
 * choose opens the pop-up with the left soft key, moves down i rows and picks one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	Object c;

	@Before
	public void camp() throws Exception {
		Emulator.start();
		Emulator.newGame(0);
		Emulator.stopLoop();
		c = Emulator.canvas;
	}

	@Test
	public void keyFiveShowsTheStatusWhereHitPointsStillHeal() throws Exception {
		Emulator.set(c, "player.hitPoints", (short) 500);
		Emulator.key('5', true);
		// In state 27 step still calls player.update, which is what lets hit points rise.
		assertEquals(27, Emulator.num("gameState"));
		Emulator.step(5);
		assertTrue(Emulator.num("player.hitPoints") > 500);
		Emulator.key(-7, true);
		assertEquals(30, Emulator.num("gameState"));
	}

	/** Opens the pop-up menu and chooses entry i. */
	void choose(int i) throws Exception {
		Emulator.key(-6, true);
		assertEquals(12, Emulator.num("gameState"));
		for (int k = 0; k < i; k++)
			Emulator.key(-2, true);
		Emulator.key(-6, true);
	}

	@Test
	public void thePopUpMenuTurnsSoundOffAndOnAndShowsHelp() throws Exception {
		Object data = Emulator.get(c, "dataTable");
		// The first toggle turns settings[0] from 1 to 0.
		choose(3);
		assertEquals(0, Emulator.num("settings[0]"));
		Emulator.call(data, "playClip");
		assertNull("no sound while it is off", Emulator.get(data, "sound"));
		Emulator.key(-7, true);
		assertEquals(30, Emulator.num("gameState"));
		choose(3);
		Emulator.call(data, "playClip");
		assertEquals(0, Emulator.call(Emulator.get(data, "sound"), "getState"));
		Emulator.key(-7, true);
		choose(4);
		Display display = Display.getDisplay((MIDlet) Emulator.midlet);
		Object help = Emulator.get(Emulator.midlet, "aboutForm");
		Emulator.sync();
		assertSame(help, display.getCurrent());
		// Sends the form's back command through the emulator and expects the canvas back.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Emulator.get(Emulator.midlet, "backCommand"), display.getCurrent());
		Emulator.sync();
		assertSame(c, display.getCurrent());
	}

	@Test
	public void pausingOpensTheMenuMutedAndResumingGoesOn() throws Exception {
		Object data = Emulator.get(c, "dataTable");
		Emulator.call(data, "playClip");
		Emulator.call(Emulator.midlet, "pauseApp");
		// The test expects pauseApp to switch to pop-up state 12, keeping the camp as lastState.
		assertEquals(12, Emulator.num("gameState"));
		assertEquals(0, Emulator.num("dataTable.sound.gain"));
		long x = Emulator.num("player.pos.left");
		Emulator.key(-4, false);
		Emulator.step(10);
		Emulator.key(-4, true);
		// In state 12 right is not an up or down flag and step does nothing, so the hero stays
		// put.
		assertEquals("no play while paused", x, Emulator.num("player.pos.left"));
		// Row 0 is still selected, so code 120 restores lastState 30.
		Emulator.key(-6, true);
		assertEquals(30, Emulator.num("gameState"));
	}
}
