/*
 * Stand-in for the library base of resource keys: it keeps the int it is built with.
 */
package unnamed;

public class ResourceKey {
  public final int loadingStrategy;

  public ResourceKey(int loadingStrategy) {
    this.loadingStrategy = loadingStrategy;
  }
}
