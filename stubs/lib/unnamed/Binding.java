/*
 * Stand-in for Media3's Timeline: the abstract type of a key mapping's two bindings.
 */
package unnamed;

public abstract class Binding {
}
