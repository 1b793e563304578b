/*
 * Stand-in for BRouter's OsmTrack (btools.router): the nodes of a computed track, its length in
 * metres and its travel time in seconds.
 */
package btools.router;

import java.util.ArrayList;
import java.util.List;

public final class OsmTrack {
    public static final class Node {
        public final int iLat;
        public final int iLon;

        Node(int iLat, int iLon) {
            this.iLat = iLat;
            this.iLon = iLon;
        }
    }

    public final List<Node> nodes = new ArrayList<>();
    public double distance;
    public int totalSeconds;
}
