/*
 * Stand-in for BRouter's OsmNodeNamed (btools.router): a named waypoint in BRouter's integer
 * coordinates, micro-degrees shifted by +180 (longitude) and +90 (latitude).
 */
package btools.router;

public final class OsmNodeNamed {
    public String name;
    public int ilat;
    public int ilon;
}
