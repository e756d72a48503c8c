package com.pellevel.host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator with no window for the tests: keys go to the current Canvas, and the game's
 * static state is read through the class loader that the emulator loaded the MIDlet with.
 */
public final class Host {

	private Host() {
	}

	public static void start(String midletClass, int width, int height, String... extraEmulatorArgs) {
		List<String> args = new ArrayList<String>(Arrays.asList(extraEmulatorArgs));
		args.addAll(Arrays.asList("--resizableDevice", String.valueOf(width), String.valueOf(height), midletClass));
		Headless.main(args.toArray(new String[0]));
		if (!waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass), 20000)) {
			throw new IllegalStateException(midletClass + " did not start");
		}
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Class<?> type(String className) {
		try {
			return Class.forName(className, true, midlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	/** A static field of a game class, or a field of an object when className is not a String. */
	public static Object get(Object classNameOrObject, String field) {
		try {
			if (classNameOrObject instanceof String) {
				return field(type((String) classNameOrObject), field).get(null);
			}
			return field(classNameOrObject.getClass(), field).get(classNameOrObject);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void set(Object classNameOrObject, String field, Object value) {
		try {
			if (classNameOrObject instanceof String) {
				field(type((String) classNameOrObject), field).set(null, value);
			} else {
				field(classNameOrObject.getClass(), field).set(classNameOrObject, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Calls a method by name and argument count, static when target is a class name. */
	public static Object call(Object classNameOrObject, String method, Object... args) {
		boolean isStatic = classNameOrObject instanceof String;
		Class<?> type = isStatic ? type((String) classNameOrObject) : classNameOrObject.getClass();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(isStatic ? null : classNameOrObject, args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
					}
				}
			}
		}
		throw new IllegalArgumentException(type.getName() + "." + method);
	}

	public static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	public static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** Presses and releases a key, holding it long enough for a few game frames to see it. */
	public static void key(int code) {
		press(code);
		sleep(150);
		release(code);
		sleep(150);
	}

	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.getAsBoolean()) {
					return true;
				}
			} catch (RuntimeException e) {
				// the state is not there yet
			}
			sleep(20);
		}
		return condition.getAsBoolean();
	}

	public static boolean waitStatic(String className, String field, Object value, long ms) {
		return waitFor(() -> value.equals(get(className, field)), ms);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
