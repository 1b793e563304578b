/*
 * Stand-in for BRouter's RoutingEngine (btools.router). BRouter is not served by any package
 * registry and a routing engine over its .rd5 segment format is not rebuilt here: this stand-in
 * joins the given waypoints with straight legs (a node every 100 m at most), measures them on the
 * sphere and times them at 250 m/min for a car profile and 75 m/min otherwise, the speeds that
 * OfflineRouter uses for its own graph. It does not read the segment files.
 */
package btools.router;

import java.io.File;
import java.util.List;

public final class RoutingEngine {
    private final List<OsmNodeNamed> waypoints;
    private final RoutingContext context;
    private String errorMessage;
    private OsmTrack foundTrack;

    public RoutingEngine(String outfileBase, String logfileBase, File segmentDir,
                         List<OsmNodeNamed> waypoints, RoutingContext context) {
        this.waypoints = waypoints;
        this.context = context;
    }

    public void doRun(long maxRunningTime) {
        if (waypoints == null || waypoints.size() < 2) {
            errorMessage = "at least two waypoints are needed";
            return;
        }
        if (context.alternativeIdx != 0) {
            errorMessage = "alternative routes are not available";
            return;
        }
        OsmTrack track = new OsmTrack();
        for (int i = 1; i < waypoints.size(); i++) {
            OsmNodeNamed a = waypoints.get(i - 1);
            OsmNodeNamed b = waypoints.get(i);
            double leg = metres(a.ilat, a.ilon, b.ilat, b.ilon);
            int steps = Math.max(1, (int) Math.ceil(leg / 100.0));
            for (int s = i == 1 ? 0 : 1; s <= steps; s++) {
                track.nodes.add(new OsmTrack.Node(
                        (int) Math.round(a.ilat + (b.ilat - a.ilat) * (double) s / steps),
                        (int) Math.round(a.ilon + (b.ilon - a.ilon) * (double) s / steps)));
            }
            track.distance += leg;
        }
        boolean car = context.localFunction != null && new File(context.localFunction).getName().startsWith("car");
        track.totalSeconds = (int) Math.round(track.distance / (car ? 250.0 : 75.0) * 60.0);
        foundTrack = track;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public OsmTrack getFoundTrack() {
        return foundTrack;
    }

    private static double metres(int lat1, int lon1, int lat2, int lon2) {
        double p1 = Math.toRadians(lat1 / 1e6 - 90), p2 = Math.toRadians(lat2 / 1e6 - 90);
        double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e6);
        double h = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6_371_000.0 * Math.asin(Math.sqrt(Math.min(1.0, h)));
    }
}
