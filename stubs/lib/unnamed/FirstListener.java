/*
 * Stand-in for Media3's MediaSourceCaller, the first listener held by a CallbackTriple.
 */
package unnamed;

public interface FirstListener {
}
