package welratec.widget.map

import com.google.gson.Gson
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex
import welratec.global.SessionHelper
import welratec.model.MapTypeItem

/**
 * Tile sources for the osmdroid map: the tracking server's own OSM tiles (map id 3) and HERE
 * tiles (map id 4).
 */
object MapTileSourceUtil {

    /**
     * OSM tiles from the tracking server (z/x/y.png), at the default server address.
     */
    fun getWelratecTileSource(): ITileSource {
        return XYTileSource(
            "Welratec", 3, 19, 256, ".png",
            arrayOf("http://www.tracking-server.example/osm/")
        )
    }

    /**
     * HERE map tiles with the key of the selected map provider. The stored map type picks the
     * scheme (1 normal, 2 satellite, 3 hybrid, 4 terrain, as on the Google map); with the traffic
     * layer on, normal maps come with traffic flow.
     */
    fun getHereMapTileSource(session: SessionHelper): ITileSource {
        val mapTypeItem = Gson().fromJson(session.selectedMapProviderData, MapTypeItem::class.java)
        val apiKey = mapTypeItem?.keys?.mapKey ?: ""
        val (host, scheme) = when (session.mapType) {
            2 -> "aerial" to "satellite.day"
            3 -> "aerial" to "hybrid.day"
            4 -> "aerial" to "terrain.day"
            else -> "base" to "normal.day"
        }
        val traffic = session.isTrafficLayer && host == "base"
        val server = if (traffic) "traffic" else host
        val tile = if (traffic) "traffictile" else "maptile"
        val baseUrls = (1..4).map { "https://$it.$server.maps.ls.hereapi.com/maptile/2.1/$tile/newest/$scheme/" }
        return object : OnlineTileSourceBase(
            "HERE-$scheme" + (if (traffic) "-traffic" else ""), 3, 19, 256, ".png",
            baseUrls.toTypedArray()
        ) {
            override fun getTileURLString(pMapTileIndex: Long): String {
                return baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
                    MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) +
                    "/256/png8?apiKey=" + apiKey
            }
        }
    }
}
