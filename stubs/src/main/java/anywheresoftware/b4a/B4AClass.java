/*
 * Stand-in for the B4J runtime (no registry serves it): the base of class modules.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4a;

public interface B4AClass {

	abstract class ImplB4AClass implements B4AClass {
		public BA ba;
	}
}
