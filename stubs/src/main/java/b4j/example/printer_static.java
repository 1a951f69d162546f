/*
 * Stand-in for the B4J runtime (no registry serves it): a library module that 002 uses only as a field type.
 * Written from the calls that 002_dordalio's files make.
 */
package b4j.example;

public class printer_static {
}
