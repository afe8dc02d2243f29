/*
 * KeyMapping and FontResourceKey compare and hash as their code says.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Neither Binding nor ActionHandler overrides equals, so the mappings built below compare equal
 * only because they share these two instances.
 */
public class ValueKeysTest {
  private final Binding timeline = new Binding() {};
  private final ActionHandler period = new ActionHandler();

  /**
   * Every mapping shares the same first eight arguments, so each assertion changes only the end
   * time or the secondary handler.
   */
  private KeyMapping mapping(long endTime, ActionHandler secondary) {
    return new KeyMapping(1L, timeline, 2, period, 3L, timeline, 4, secondary, 5L, endTime);
  }

  @Test
  public void keyMappingsCompareFieldByField() {
    assertEquals(mapping(6L, null), mapping(6L, null));
    assertEquals(mapping(6L, null).hashCode(), mapping(6L, null).hashCode());
    assertNotEquals(mapping(6L, null), mapping(7L, null));
    // A null secondary handler and a set one must make the mappings unequal.
    assertNotEquals(mapping(6L, null), mapping(6L, period));
  }

  @Test
  public void fontKeysCompareOnlyTheResourceId() {
    // Two keys with the same resource id are expected to be equal and to hash to a fixed value.
    assertEquals(new FontResourceKey(2), new FontResourceKey(2));
    assertEquals(62, new FontResourceKey(2).hashCode());
    assertNotEquals(new FontResourceKey(2), new FontResourceKey(3));
  }
}
