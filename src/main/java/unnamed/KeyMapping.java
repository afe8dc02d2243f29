/*
 * Immutable value object for one key binding, with two bindings and handlers, a mode, a timeout, a
 * repeat count and a start and end time, compared field by field.
 */
package unnamed;

import java.util.Objects;

public final class KeyMapping {
  public final long keyCode;
  public final Binding primaryBinding;
  public final int mode;
  public final ActionHandler primaryHandler;
  public final long timeoutMillis;
  public final Binding secondaryBinding;
  public final int repeatCount;
  public final ActionHandler secondaryHandler;
  public final long startTime;
  public final long endTime;

  public KeyMapping(long keyCode, Binding primaryBinding, int mode, ActionHandler primaryHandler, long timeoutMillis, Binding secondaryBinding, int repeatCount, ActionHandler secondaryHandler, long startTime, long endTime) {
    this.keyCode = keyCode;
    this.primaryBinding = primaryBinding;
    this.mode = mode;
    this.primaryHandler = primaryHandler;
    this.timeoutMillis = timeoutMillis;
    this.secondaryBinding = secondaryBinding;
    this.repeatCount = repeatCount;
    this.secondaryHandler = secondaryHandler;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public final boolean equals(Object input) {
    // Equal only to another object of exactly this class with equal primitives and equal bindings
    // and handlers.
    if (this != input) {
      if (input != null) {
        Class c = input.getClass();
        if (KeyMapping.class == c) {
          KeyMapping other = (KeyMapping) input;
          // primaryBinding is compared with equals directly, so it must be non-null on this
          // instance; the other three reference fields go through Objects.equals and may be null
          // on either side.
          if (keyCode == other.keyCode && this.mode == other.mode && timeoutMillis == other.timeoutMillis && repeatCount == other.repeatCount && startTime == other.startTime && endTime == other.endTime && primaryBinding.equals(other.primaryBinding)
                  && Objects.equals(primaryHandler, other.primaryHandler) && Objects.equals(secondaryBinding, other.secondaryBinding) && Objects.equals(secondaryHandler, other.secondaryHandler)) {
            return true;
          }
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // Boxes all ten fields that equals compares into Objects.hash, so equal mappings always give
    // equal hash codes.
    Object[] os = new Object[10];
    os[0] = keyCode;
    Integer integer = mode;
    Long l = timeoutMillis;
    Integer integer1 = repeatCount;
    Long l1 = startTime;
    Long l2 = endTime;
    os[1] = primaryBinding;
    os[2] = integer;
    os[3] = primaryHandler;
    os[4] = l;
    os[5] = secondaryBinding;
    os[6] = integer1;
    os[7] = secondaryHandler;
    os[8] = l1;
    os[9] = l2;
    return Objects.hash(os);
  }
}
