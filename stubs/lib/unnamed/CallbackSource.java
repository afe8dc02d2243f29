/*
 * Stand-in for Media3's MediaSource, the source held by a CallbackTriple.
 */
package unnamed;

public interface CallbackSource {
}
