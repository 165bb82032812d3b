import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TM in MicroEmulator (headless, in this JVM, through its MIDlet class loader) and reaches
 * the game's objects by reflection, as their classes belong to that loader.
 */
public class Emulator
{
	public static Object midlet;
	public static Object canvas;

	/** Starts the MIDlet once per JVM and waits for the title menu. */
	public static void start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--appclasspath", "target/classes", "TM" });
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = get(midlet, "canvas");
			for (int i = 0; i < 200 && num("gameState") != 10; i++)
				Thread.sleep(50);
		}
	}

	/** Stops the game's own loop, so that a test steps it alone. */
	public static void stopLoop() throws Exception {
		set(canvas, "thread", null);
		Thread.sleep(3 * 60);
	}

	/** Runs n steps of the game, each followed by a paint, as its loop does. */
	public static void step(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			call(canvas, "step");
			call(canvas, "repaintLoading");
		}
	}

	/** Presses (and releases) a key through the emulator's display, and waits for it. */
	public static void key(int code, boolean release) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		if (release)
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		sync();
	}

	/** Waits for the events queued so far. */
	public static void sync() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(5, TimeUnit.SECONDS);
	}

	/** New game from the title with hero row 0 ('p') or 1 ('g'); ends in the camp. */
	public static void newGame(int hero) throws Exception {
		set(canvas, "gameState", (byte) 10);
		set(canvas, "cursorIndex", 0);
		key(-6, true);
		if (hero == 1)
			key(-2, true);
		key(-6, true);
	}

	/**
	 * Enters stage s of the current level as the game does, and glides the hero in. About one
	 * maze in a hundred has no exit (exitRow -1); such a stage is entered anew.
	 */
	public static void enterStage(int s) throws Exception {
		do {
			call(canvas, "enterStage", s, -1);
			for (int i = 0; i < 100 && num("gameState") != 36; i++)
				step(1);
		} while (num("level.exitRow") < 0);
	}

	public static long num(String path) throws Exception {
		return ((Number) get(canvas, path)).longValue();
	}

	/** A dotted path of fields (and [i] indexes) from o. */
	public static Object get(Object o, String path) throws Exception {
		for (String part : path.split("\\.")) {
			String name = part.replaceAll("\\[.*", "");
			if (!name.isEmpty())
				o = field(o, name).get(o);
			for (String idx : part.replaceAll("^[^\\[]*", "").replaceAll("[\\[\\]]+", " ").trim().split(" "))
				if (!idx.isEmpty())
					o = java.lang.reflect.Array.get(o, Integer.parseInt(idx));
		}
		return o;
	}

	public static void set(Object o, String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		if (dot > 0)
			o = get(o, path.substring(0, dot));
		field(o, path.substring(dot + 1)).set(o, value);
	}

	public static Object call(Object o, String name, Object... args) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}

	static Field field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}
}
