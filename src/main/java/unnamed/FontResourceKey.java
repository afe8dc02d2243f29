/*
 * Resource key identified only by its int resource id.
 */
package unnamed;

public final class FontResourceKey extends ResourceKey {
  public final int resourceId;

  public FontResourceKey(int resourceId) {
    super(0);
    this.resourceId = resourceId;
  }

  @Override
  public final boolean equals(Object input) {
    // Equality ignores the value passed to ResourceKey and compares only resourceId.
    return input instanceof FontResourceKey && ((FontResourceKey) input).resourceId == resourceId;
  }

  @Override
  public final int hashCode() {
    // Hash is the id times 31; id 2 gives 62.
    return this.resourceId * 31;
  }
}
