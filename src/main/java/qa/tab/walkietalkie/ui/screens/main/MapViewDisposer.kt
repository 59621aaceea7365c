/*
 * Releases a map view when a Compose disposable effect ends. It detaches the map and turns off
 * tracking on each my-location overlay, then clears the map and marker references.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MapViewDisposer(
    private val mapRef: MutableState<MapView?>,
    private val disposableEffectScope: DisposableEffectScope,
    private val markerRefs: MutableState<Map<Int, Marker>>,
) : DisposableEffectResult {
    override fun dispose() {
        val map = mapRef.value
        // Each step is wrapped separately, so a failure in one still lets the later cleanup run.
        runCatching { map?.onDetach() }
        runCatching {
            map?.overlays?.filterIsInstance<MyLocationNewOverlay>()?.forEach { it.disableMyLocation() }
        }
        mapRef.value = null
        markerRefs.value = emptyMap()
    }
}
