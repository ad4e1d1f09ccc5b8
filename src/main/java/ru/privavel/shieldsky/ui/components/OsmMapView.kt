/*
 * Hosts an osmdroid MapView in Compose. The factory builds the view once, with a tap overlay and
 * then a marker. update re-centres the map and moves the marker each time lat or lon change. A
 * confirmed single tap passes its coordinates out through the newest onLocationChange.
 */
package ru.privavel.shieldsky.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Карта osmdroid с маркером в lat/lon; одиночный тап передаёт выбранную точку в onLocationChange.
 */
@Composable
fun OsmMapView(
    lat: Double,
    lon: Double,
    onLocationChange: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The overlay made in factory lives as long as the view, so it reads this holder to call the
    // latest lambda rather than the one from the first composition.
    val onTap by rememberUpdatedState(onLocationChange)

    AndroidView(
        factory = { context ->
            Configuration.getInstance().load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
            Configuration.getInstance().userAgentValue = context.packageName
            MapView(context).apply {
                controller.setZoom(12.0)
                overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                        onTap(p.latitude, p.longitude)
                        // Returning true consumes the tap, so overlays below this one do not get
                        // it.
                        return true
                    }

                    override fun longPressHelper(p: GeoPoint): Boolean = false
                }))
                // The marker must stay the last overlay, because update finds it by casting
                // overlays.last().
                overlays.add(Marker(this))
            }
        },
        update = { map ->
            val point = GeoPoint(lat, lon)
            map.controller.setCenter(point)
            (map.overlays.last() as Marker).position = point
            map.invalidate()
        },
        modifier = modifier
    )
}
