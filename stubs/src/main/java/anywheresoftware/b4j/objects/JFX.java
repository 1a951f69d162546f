/*
 * Stand-in for the B4J runtime (no registry serves it): the JavaFX utilities object, which 002 only creates.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

public class JFX {
}
