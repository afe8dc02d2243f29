/*
 * Stand-in for Kotlin's SuspendLambda, the base of the hand-compiled suspend lambdas: resuming one
 * runs invokeSuspend with the raw result (ContinuationLoop does the resuming). A lambda built with a
 * null completion only serves as a factory for create.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class SuspendLambdaBase extends ContinuationLoop {
  private final int arity;

  public SuspendLambdaBase(int arity, Continuation<Object> completion) {
    super(completion);
    this.arity = arity;
  }

  /** Builds a fresh instance bound to completion; only lambdas that are invoked override it. */
  public Continuation<Object> create(Continuation<Object> completion, Object value) {
    throw new UnsupportedOperationException("create(Continuation;Any?) has not been overridden");
  }

  public abstract Object invokeSuspend(Object result);

  @Override
  protected final Object step(Object result) {
    return invokeSuspend(result);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(arity " + arity + ")";
  }
}
