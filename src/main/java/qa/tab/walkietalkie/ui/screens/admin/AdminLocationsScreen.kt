/*
 * Shows each user's latest known position as a marker on an osmdroid map, with a user counter and
 * an error label on top. Two coroutines feed one locations map keyed by user id. A polling loop
 * replaces that map with a full fetch every 15 seconds, and a socket collector merges single
 * updates in between. A third effect, keyed on that map and on the MapView, brings the markers in
 * line with it and fits the camera once. The MapView exists only after the AndroidView factory
 * runs, so the marker effect exits early until then and runs again once mapView is set.
 */
package qa.tab.walkietalkie.ui.screens.admin

import android.preference.PreferenceManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.LiveLocation
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * Live user-location map. Subscribes to the socket location stream and polls all user
 * locations every 15 s. Each user is a marker titled with their username and channel name.
 */
@Composable
fun AdminLocationsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val app = WalkieTalkieApp.instance

    // Runs during composition, before the map view below is built from these settings.
    remember(context) {
        // This runs before the AndroidView factory below creates the MapView, so the map is built
        // with the loaded osmdroid settings.
        Configuration.getInstance().load(
            context,
            PreferenceManager.getDefaultSharedPreferences(context),
        )
        Configuration.getInstance().userAgentValue = context.packageName
    }

    // Each poll replaces the whole map, so a user missing from the latest fetch drops out even if
    // the socket had sent them. Each socket update adds or overwrites one entry by userId.
    var locations by remember { mutableStateOf<Map<Int, LiveLocation>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // The text is resolved during composition because stringResource is composable and cannot be
    // called inside the coroutine below.
    val loadFailedMsg = stringResource(R.string.common_load_failed)

    // Poll all user locations every 15 s.
    LaunchedEffect(Unit) {
        while (true) {
            isLoading = true
            try {
                val all = app.apiClient.getAllUserLocations()
                locations = all.associateBy { it.userId }
                errorMsg = null
            } catch (e: Exception) {
                // On failure the previous locations stay on screen. The message clears only after
                // a later poll succeeds, and the loop keeps polling either way.
                errorMsg = loadFailedMsg
            } finally {
                isLoading = false
            }
            delay(15_000)
        }
    }
    LaunchedEffect(Unit) {
        // Each update builds a new map rather than changing the old one, so the state change
        // restarts the marker sync effect.
        app.socket.locationUpdate.collect { loc ->
            locations = locations + (loc.userId to loc)
        }
    }

    var mapView by remember { mutableStateOf<MapView?>(null) }
    var markers by remember { mutableStateOf<Map<Int, Marker>>(emptyMap()) }
    var hasFittedOnce by remember { mutableStateOf(false) }

    // Sync markers with the locations map.
    LaunchedEffect(locations, mapView) {
        val map = mapView ?: return@LaunchedEffect
        // The copy is edited and then assigned back, so the markers state is replaced whole
        // instead of changed in place.
        val nextMarkers = markers.toMutableMap()
        (nextMarkers.keys subtract locations.keys).forEach { gone ->
            nextMarkers[gone]?.let { map.overlays.remove(it) }
            // Markers for users no longer in locations are taken off the map's overlays and
            // dropped.
            nextMarkers.remove(gone)
        }
        locations.values.forEach { loc ->
            val m = nextMarkers[loc.userId] ?: Marker(map).also {
                map.overlays.add(it)
            }
            m.position = GeoPoint(loc.latitude, loc.longitude)
            // Bottom-centre anchoring puts the tip of the pin on the coordinate.
            m.setAnchor(0.5f, 1.0f)
            m.title = loc.user?.username ?: "?"
            m.snippet = loc.channel?.name ?: ""
            nextMarkers[loc.userId] = m
        }
        markers = nextMarkers

        // The camera is fitted only once, when the first non-empty locations arrive, so later
        // updates never move a view the user has panned. With one point the map is centred at zoom
        // 14, because a box around a single point has no size. With two or more points it zooms to
        // their bounding box with an 80-pixel border and no animation.
        if (!hasFittedOnce && locations.isNotEmpty()) {
            val points = locations.values.map { GeoPoint(it.latitude, it.longitude) }
            if (points.size == 1) {
                map.controller.setZoom(14.0)
                map.controller.setCenter(points.first())
            } else {
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 80)
            }
            hasFittedOnce = true
        }
        // Overlay list changes are not redrawn on their own, so the map is invalidated after every
        // sync.
        map.invalidate()
    }

    Box(modifier = modifier.fillMaxSize().background(WTColor.background)) {
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    // This starting view at zoom 6 stays in place until the first fit replaces it.
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    controller.setZoom(6.0)
                    controller.setCenter(GeoPoint(25.2854, 51.5310)) // Qatar
                }.also { mapView = it }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Top-right live counter.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(WTColor.primary)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Filled.People, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
            // The counter shows the number of entries in locations, meaning one per user, not the
            // number of markers drawn.
            Text(locations.size.toString(), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        // This label shows only while the most recent poll has failed. Socket updates do not clear
        // it.
        errorMsg?.let { err ->
            Text(
                text = err,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .background(Color.White, RoundedCornerShape(6.dp))
                    .padding(6.dp),
                color = Color.Red,
                fontSize = 12.sp,
            )
        }
    }
}
