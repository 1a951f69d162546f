/*
 * Stand-in for the B4J runtime (no registry serves it): reaches any class by reflection.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.object;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.invoke.MethodType;

import anywheresoftware.b4a.AbsObjectWrapper;

/**
 * Wraps an instance, or a Class for static members. A nested class is named with a dot, as in
 * dordalio.pc.vlcjo.vlcplayer.
 */
public class JavaObject extends AbsObjectWrapper<Object> {

	public JavaObject InitializeNewInstance(String className, Object[] args) throws Exception {
		args = args == null ? new Object[0] : args;
		for (Constructor<?> c : classFor(className).getConstructors()) {
			if (fits(c, args)) {
				setObject(c.newInstance(args));
				return this;
			}
		}
		throw new NoSuchMethodException("No constructor of " + className + " fits the arguments");
	}

	public JavaObject InitializeStatic(String className) throws ClassNotFoundException {
		setObject(classFor(className));
		return this;
	}

	public JavaObject InitializeArray(String className, Object[] values) throws ClassNotFoundException {
		Object array = Array.newInstance(classFor(className), values.length);
		for (int i = 0; i < values.length; i++) {
			Array.set(array, i, values[i]);
		}
		setObject(array);
		return this;
	}

	/** Runs the static or instance method whose parameters fit the arguments' count and types. */
	public Object RunMethod(String name, Object[] args) throws Exception {
		args = args == null ? new Object[0] : args;
		for (Method m : type().getMethods()) {
			if (m.getName().equals(name) && fits(m, args)) {
				try {
					return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : getObject(), args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments in " + type().getName());
	}

	public Object GetField(String name) throws Exception {
		return type().getField(name).get(getObject() instanceof Class ? null : getObject());
	}

	private Class<?> type() {
		return getObject() instanceof Class ? (Class<?>) getObject() : getObject().getClass();
	}

	private static Class<?> classFor(String className) throws ClassNotFoundException {
		String name = className;
		while (true) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				int dot = name.lastIndexOf('.');
				if (dot < 0) {
					throw new ClassNotFoundException(className);
				}
				name = name.substring(0, dot) + "$" + name.substring(dot + 1);
			}
		}
	}

	/** Boxed numbers and booleans fit primitive parameters; null fits any object parameter. */
	private static boolean fits(Executable e, Object[] args) {
		Class<?>[] types = e.getParameterTypes();
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
