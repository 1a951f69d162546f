/*
 * Stand-in for the B4J runtime (no registry serves it): a list over a java.util.List.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;

@SuppressWarnings("rawtypes")
public class List extends AbsObjectWrapper<java.util.List> {

	public int getSize() {
		return getObject().size();
	}

	public Object Get(int index) {
		return getObject().get(index);
	}
}
