/*
 * Passes an exception and an int code unchanged to CodedException.
 */
package unnamed;

public final class WrappedException extends CodedException {
  public WrappedException(Exception e, int i) {
    super(e, i);
  }
}
