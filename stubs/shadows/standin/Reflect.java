/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt).
 * The native side reads and fills private fields of the Java objects it hands out (ids, GUIDs);
 * these helpers do the same by reflection. Keeps no state.
 */
package standin;

import java.lang.reflect.Field;

final class Reflect {

	private Reflect() {
	}

	static Object get(Class<?> owner, Object object, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(owner.getName() + "." + name, e);
		}
	}

	static int getInt(Class<?> owner, Object object, String name) {
		return (Integer) get(owner, object, name);
	}

	static void set(Class<?> owner, Object object, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(owner.getName() + "." + name, e);
		}
	}
}
