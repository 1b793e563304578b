/*
 * Shows offline street maps rendered with Mapsforge from map files under the app's external
 * navigation folder. onCreate builds a right-to-left layout with a MapView and a status line, then
 * opens the first region. Each load opens a file, builds a tile cache and renderer layer, and
 * swaps that layer in for the previous one.
 */
package jo.offline.cells

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes

/**
 * مستعرض خرائط الشوارع المفصلة بتقنية Mapsforge من حزم مثبتة محليًا على الجهاز.
 */
class DetailedMapActivity : Activity() {
    private lateinit var map: MapView
    private lateinit var info: TextView
    private var layer: TileRendererLayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory must exist before MapView and the renderer layer are created, since the
        // layer takes AndroidGraphicFactory.INSTANCE.
        AndroidGraphicFactory.createInstance(application)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(Ui.CARD)
        }
        Ui.applyInsets(root); Ui.lightBars(this)
        Ui.text(this, root, "خرائط الشوارع • بدون إنترنت", 19f, Ui.INK, true)
        Ui.row(this, root).also {
            Ui.button(this,it,"الأردن",weight = 1f){load("jordan.map",31.95,35.93)}
            Ui.button(this,it,"الإمارات",weight = 1f){load("gcc-states.map",24.46,54.37)}
        }
        map = MapView(this).apply { isClickable = true; mapScaleBar.isVisible = true }
        root.addView(map, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f))
        info = Ui.text(this, root, "", 12f, Ui.MUTED)
        Ui.text(this, root, "© OpenStreetMap contributors • ODbL • Mapsforge (LGPL v3)\nخرائط محفوظة محليًا؛ التغطية حسب بيانات OSM.", 11f, Ui.MUTED)
        Ui.button(this, root, "عودة", Ui.Kind.PRIMARY){finish()}
        setContentView(root)
        load("jordan.map", 31.95, 35.93)
    }

    private fun load(name:String, lat:Double, lon:Double){
        val file = File(getExternalFilesDir(null), "navigation/$name")
        // A missing file leaves any current layer shown and only updates the status line.
        if(!file.isFile){ info.text = "حزمة $name غير مثبتة على هذا الجهاز."; return }
        try{
            val data = MapFile(file)
            // The cache name includes the file name, so each region keeps its own cached tiles.
            val cache = AndroidUtil.createTileCache(this, "detailed-$name", map.model.displayModel.tileSize, 1f, map.model.frameBufferModel.overdrawFactor)
            val next = TileRendererLayer(cache, data, map.model.mapViewPosition, AndroidGraphicFactory.INSTANCE)
            next.setXmlRenderTheme(MapsforgeThemes.DEFAULT)
            // The old layer is removed and destroyed only after the new one is built, so a failed
            // open keeps the previous map.
            layer?.let { map.layerManager.layers.remove(it); it.onDestroy() }
            layer = next
            map.layerManager.layers.add(next)
            map.setCenter(LatLong(lat,lon)); map.setZoomLevel(15)
            // Integer division gives whole mebibytes rounded down, e.g. a 52,000,000-byte file
            // shows 49 MB.
            info.text = "${file.name} • ${file.length()/1_048_576} MB • محلية بالكامل"
        } catch(e:Exception){ info.text = "تعذر فتح الحزمة: ${e.message}" }
    }

    /**
     * The guard covers onCreate failing before map was assigned.
     */
    override fun onDestroy() { if(::map.isInitialized) map.destroyAll(); super.onDestroy() }
}
