/*
 * Stand-in for Media3's forwarding event listener, the second listener held by a CallbackTriple.
 */
package unnamed;

public interface SecondListener {
}
