/*
 * Wraps the BRouter engine to compute one offline route between two points. calculate first checks
 * that the profile file and at least one .rd5 segment file exist. It then builds a RoutingContext
 * from the profile path and the alternative index, turns both points into named nodes and runs the
 * engine on the calling thread. An engine error, a missing track or a track with fewer than two
 * nodes is thrown as an exception.
 */
package jo.offline.cells

import btools.router.OsmNodeNamed
import btools.router.OsmTrack
import btools.router.RoutingContext
import btools.router.RoutingEngine
import java.io.File
import kotlin.math.roundToInt

class BRouterEngine {
    fun calculate(
        directory: File,
        profile: File,
        start: OfflineRouter.Point,
        end: OfflineRouter.Point,
        alternative: Int = 0
    ): OsmTrack {
        require(profile.isFile) { "Routing profile is not installed" }
        val segmentsReady = directory.isDirectory &&
            directory.listFiles()?.any { it.extension == "rd5" } == true
        require(segmentsReady) { "Offline routing segments are not installed" }
        val context = RoutingContext().apply {
            localFunction = profile.absolutePath
            turnInstructionMode = 3
            setAlternativeIdx(alternative)
        }
        val engine = RoutingEngine(
            null,
            null,
            directory,
            arrayListOf(
                start.node("start"),
                end.node("destination")
            ),
            context
        )
        // Blocks the caller, with 60_000 passed as the engine's running-time limit.
        engine.doRun(60_000)
        engine.errorMessage?.let { throw IllegalStateException(it) }
        val track = engine.foundTrack ?: throw IllegalStateException("No route returned")
        check(track.nodes.size > 1) { "Routing engine returned an empty route" }
        return track
    }

    // BRouter expects coordinates as micro-degrees shifted into the positive range.
    private fun OfflineRouter.Point.node(name: String) = OsmNodeNamed().also {
        // Throws IllegalArgumentException for NaN, infinite or out-of-range coordinates before any
        // node field is set.
        require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0)
        it.name = name
        // Example: lat 31.95 gives (31.95 + 90) × 1e6 = 121 950 000. The largest value, 360 000
        // 000 for lon 180, still fits in an Int.
        it.ilat = ((lat + 90.0) * 1e6).roundToInt()
        it.ilon = ((lon + 180.0) * 1e6).roundToInt()
    }
}
