/*
 * Takes an input object and returns an object result.
 */
package unnamed;

public interface KeyEventProcessor extends BaseProcessor {
  Object process(Object input);
}
