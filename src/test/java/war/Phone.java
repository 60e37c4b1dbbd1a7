package war;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts War1975 in MicroEmulator (headless, records kept in memory) as the emulator runs a
 * MIDlet: its classes live in the emulator's MIDlet class loader and are reached here by name.
 * Keys go in through the emulator's display, and frame() paints one frame there at once. The
 * test thread shares the MIDlet's context, so that the classes built in the tests themselves
 * load the same resources and record store.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;

	static void start() throws Exception {
		Headless.main(new String[] { "--appclasspath", "target/classes", "war.War1975" });
		waitFor(() -> (midlet = (MIDlet) stat("War1975", "inst")) != null
				&& display().getCurrent() != null);
		MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
	}

	static boolean running() {
		return MIDletBridge.getMIDletContext(midlet) != null;
	}

	static Object stat(String className, String field) throws Exception {
		return Class.forName("war." + className, true, MIDletResourceLoader.classLoader)
				.getField(field).get(null);
	}

	// A field of the object, or a static one where the object is a class.
	static Object get(Object o, String field) throws Exception {
		return field(o, field).get(o);
	}

	static void set(Object o, String field, Object value) throws Exception {
		field(o, field).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static void frame() {
		display().repaint();
		display().serviceRepaints();
	}

	// The key is seen by the frame after the one that may already be waiting in the queue.
	static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		frame();
		frame();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(30);
		}
		if (!condition.call()) {
			throw new AssertionError("timed out");
		}
	}
}
