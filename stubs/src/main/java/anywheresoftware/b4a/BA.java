/*
 * Stand-in for the B4J runtime (no registry serves it): the module's event and sub dispatcher.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class BA {
	public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
	public HashMap<String, Method> htSubs;
	public final String className;
	/** The object whose subs the events call; null for a static module. */
	public final Object eventsTarget;
	private Exception lastException;

	public BA(String className, Object eventsTarget) {
		this.className = className;
		this.eventsTarget = eventsTarget;
	}

	/** Maps each method whose name starts with "_" by its lower-case name. */
	public void loadHtSubs(Class<?> module) {
		htSubs = new HashMap<>();
		for (Method m : module.getMethods()) {
			if (m.getName().startsWith("_")) {
				htSubs.put(m.getName().toLowerCase(), m);
			}
		}
	}

	/** Calls the sub "_" + event in lower case, with the given parameters. */
	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwIfMissing,
			Object... params) {
		Method sub = htSubs.get("_" + event.toLowerCase());
		if (sub == null) {
			if (throwIfMissing) {
				throw new RuntimeException("Sub not found: " + event);
			}
			return null;
		}
		senderHolder.set(sender);
		try {
			return sub.invoke(eventsTarget, params);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void setLastException(Exception e) {
		lastException = e;
	}

	public Exception getLastException() {
		return lastException;
	}

	public static boolean isShellModeRuntimeCheck(BA ba) {
		return false;
	}

	public static boolean ObjectToBoolean(Object o) {
		return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
	}

	public static double ObjectToNumber(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
	}

	public static String NumberToString(double d) {
		return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public interface SubDelegator {
		Object SubNotFound = new Object();

		Object callSub(String sub, Object sender, Object[] args) throws Exception;
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Author {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Version {
		float value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface ShortName {
		String value();
	}
}
