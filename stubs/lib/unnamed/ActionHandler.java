/*
 * Stand-in for Media3's MediaPeriodId: the type of a key mapping's two handlers.
 */
package unnamed;

public class ActionHandler {
}
