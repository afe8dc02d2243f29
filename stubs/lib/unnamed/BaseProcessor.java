/*
 * Stand-in for kotlin.Function: the marker that every function object implements.
 */
package unnamed;

public interface BaseProcessor extends kotlin.Function<Object> {
}
