/*
 * Stand-in for the kotlin.ResultKt functions that Kotlin code can't call by name: throwOnFailure
 * rethrows a failed raw result, createFailure makes one.
 */
package unnamed;

public final class ResultHelpers {
  private ResultHelpers() {
  }

  public static void throwOnFailure(Object result) {
    kotlin.ResultKt.throwOnFailure(result);
  }

  public static Object createFailure(Throwable exception) {
    return kotlin.ResultKt.createFailure(exception);
  }
}
