/*
 * Stand-in for the B4J runtime (no registry serves it): the JavaFX flavour of BA.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;

public class FxBA extends BA {
	public final String packageName;

	public FxBA(String packageName, String className, Object eventsTarget) {
		super(className, eventsTarget);
		this.packageName = packageName;
	}
}
