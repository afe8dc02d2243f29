/*
 * Stand-in for kotlin.ResultKt under its short name: v rethrows a failed raw result, failure makes one.
 */
package unnamed;

public final class sv1 {
  private sv1() {
  }

  public static void v(Object result) {
    kotlin.ResultKt.throwOnFailure(result);
  }

  public static Object failure(Throwable exception) {
    return kotlin.ResultKt.createFailure(exception);
  }
}
