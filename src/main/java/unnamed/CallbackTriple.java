/*
 * Groups one callback source with its two listeners in one immutable holder.
 */
package unnamed;

public final class CallbackTriple {
  public final CallbackSource callbackSource;
  public final FirstListener firstListener;
  public final SecondListener secondListener;

  public CallbackTriple(CallbackSource callbackSource, FirstListener firstListener, SecondListener secondListener) {
    this.callbackSource = callbackSource;
    this.firstListener = firstListener;
    this.secondListener = secondListener;
  }
}
