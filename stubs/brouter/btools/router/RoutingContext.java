/*
 * Stand-in for BRouter's RoutingContext (btools.router), which no package registry serves.
 * It only carries the settings that BRouterEngine sets; the README names it.
 */
package btools.router;

public final class RoutingContext {
    /** Path of the routing profile (.brf). */
    public String localFunction;
    public int turnInstructionMode;
    int alternativeIdx;

    public void setAlternativeIdx(int index) {
        alternativeIdx = index;
    }
}
