package dordalio.pc;

/**
 * A module of the program that the other modules hold only as a field; it has no subs of its own here.
 */
public class filechooserutils {
}
