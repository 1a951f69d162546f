/*
 * Stand-in for the B4J runtime (no registry serves it): the language's keywords.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4a.keywords;

import java.lang.reflect.Method;

import anywheresoftware.b4a.BA;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;

	public static boolean Not(boolean value) {
		return !value;
	}

	public static int DipToCurrent(int length) {
		return length;
	}

	public static void LogImpl(String id, String message, int color) {
		System.out.println(message);
	}

	public static Exception LastException(BA ba) {
		return ba.getLastException();
	}

	/**
	 * Calls "_" + sub in lower case on the component: a Class for a static module, else an object.
	 */
	public static Object CallSubNew2(BA ba, Object component, String sub, Object argument) throws Exception {
		Class<?> module = component instanceof Class ? (Class<?>) component : component.getClass();
		for (Method m : module.getMethods()) {
			if (m.getName().equalsIgnoreCase("_" + sub) && m.getParameterCount() == 1) {
				return m.invoke(component instanceof Class ? null : component, argument);
			}
		}
		return null;
	}
}
