/*
 * Shows an osmdroid map of peer positions for one chosen channel, driven by several effects keyed
 * on remembered state. The joined-channel list loads once and fills the chip row. Tapping a chip
 * sets selectedChannelId, which restarts three effects: the room join and location fetch, the
 * socket collector and the 15-second upload loop. Fetched rows land in liveLocations keyed by user
 * id. A reconcile effect keyed on liveLocations and mapRef turns that map into osmdroid markers,
 * tracked in markerRefs. The MapView is built inside AndroidView, which puts it into mapRef, so
 * markers can only appear once that factory has run.
 */
package qa.tab.walkietalkie.ui.screens.main

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.data.models.LiveLocation
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * OSM map via osmdroid.
 *
 * Tapping a joined channel subscribes the user to that channel's socket
 * room, fetches the current peer locations, periodically posts the device's
 * last known location to the backend, and collects `location:update` from
 * the socket. Every distinct peer drops a marker on the map.
 */
@Composable
fun MapTabScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val app = WalkieTalkieApp.instance
    rememberCoroutineScope()
    // All screen state lives in remembered holders, so it survives recomposition but starts over
    // when the screen leaves composition and comes back.
    val joinedChannels = remember { mutableStateOf(listOf<Channel>()) }
    val selectedChannelId = remember { mutableStateOf<Int?>(null) }
    val locationsLoading = remember { mutableStateOf(false) }
    val locationsError = remember { mutableStateOf<String?>(null) }
    // Keyed by user id, so each peer has at most one entry and therefore at most one marker;
    // markerRefs mirrors these keys after each reconcile pass.
    val liveLocations = remember { mutableStateOf<Map<Int, LiveLocation>>(emptyMap()) }
    // Null until the AndroidView factory runs; the reconcile effect is keyed on it and returns
    // early while it is null.
    val mapRef = remember { mutableStateOf<MapView?>(null) }
    // Maps user id to the Marker already on the map, so reconcile can move an existing marker
    // instead of stacking a second overlay for the same user.
    val markerRefs = remember { mutableStateOf<Map<Int, Marker>>(emptyMap()) }
    // Serves only as a key for the fetch effect; the Retry button bumps it, which reruns that
    // effect for the same channel.
    val retryCount = remember { mutableIntStateOf(0) }

    // Configure osmdroid with the app's user-agent.
    remember(context) {
        // Keyed on context, this block runs once per context during composition, ahead of the
        // AndroidView further down, and not again on each recomposition.
        Configuration.getInstance().load(
            context,
            PreferenceManager.getDefaultSharedPreferences(context)
        )
        // osmdroid sends this value as the user agent on its tile downloads, so tile requests
        // carry the package name.
        Configuration.getInstance().userAgentValue = context.packageName
    }

    // Load joined channels once.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the list is fetched once per entry into composition, and
        // recompositions do not refetch it.
        try {
            // On failure the list stays empty and the chip row shows the join-channel hint
            // instead, after a note that the load failed.
            joinedChannels.value = app.apiClient.listChannels().joined
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen mid-request ends the coroutine
            // rather than falling into the generic catch and showing a failure toast.
            throw e
        } catch (e: Exception) {
            // Nothing retries this load; the list stays empty until the screen is composed again.
            Toast.makeText(context, context.getString(R.string.state_load_failed), Toast.LENGTH_SHORT).show()
        }
    }

    // When the user picks a channel, join the socket room + fetch current locations.
    LaunchedEffect(selectedChannelId.value, retryCount.intValue) {
        // Keyed on both the channel and retryCount, so picking another chip or pressing Retry
        // cancels a running fetch and starts over; with no channel picked it does nothing.
        val chId = selectedChannelId.value ?: return@LaunchedEffect
        // The room join repeats on every rerun, retries included, before the HTTP fetch.
        app.socket.joinChannel(chId)
        // Peers shown before go at once, so a slow or failed fetch leaves no other channel's.
        liveLocations.value = emptyMap()
        locationsLoading.value = true
        // Clearing the error here turns the status pill from the failure text back into the
        // spinner.
        locationsError.value = null
        try {
            val rows = app.apiClient.getChannelLocations(chId)
            // This replaces the whole map rather than merging. If one user has several rows,
            // associateBy keeps the last one.
            liveLocations.value = rows.associateBy { it.userId }
        } catch (e: Exception) {
            // Only whether this is non-null matters to the pill, which shows a fixed failure
            // string; the message text itself is never displayed.
            locationsError.value = e.message ?: "load failed"
            Log.w("MapTab", "getChannelLocations failed", e)
        } finally {
            // Runs after success, failure or cancellation, so the spinner cannot stay on once the
            // effect ends.
            locationsLoading.value = false
        }
    }

    // Subscribe to live socket updates and merge into local state.
    LaunchedEffect(selectedChannelId.value) {
        // When the channel key changes, the previous collector is cancelled and a new one starts;
        // it is handed the selection and location holders themselves, not their current values.
        app.socket.locationUpdate.collect(LiveLocationCollector(selectedChannelId, liveLocations))
    }

    // Periodically push *our* location to the backend so peers see us.
    // Lazy: only runs while the Map tab is on screen. No-ops if no fix yet.
    LaunchedEffect(selectedChannelId.value) {
        // Keyed on the channel, so switching chips cancels this loop and starts one that posts
        // under the new id.
        val ch = selectedChannelId.value ?: return@LaunchedEffect
        val fused = LocationServices.getFusedLocationProviderClient(context)
        // Loops until the effect is cancelled; the suspending request and the delay are where that
        // cancellation takes hold.
        while (true) {
            // Permission is rechecked on every tick, so granting it while the screen is open takes
            // effect within one interval without restarting the effect.
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    // The request runs on the IO dispatcher; a null result means nothing is posted
                    // on this tick.
                    val loc: Location? = withContext(Dispatchers.IO) {
                        CurrentLocationRequest(fused)()
                    }
                    if (loc != null) {
                        // Accuracy is widened from Float to Double for the API; for example, 12.5f
                        // goes out as 12.5.
                        app.apiClient.updateLocation(
                            channelId = ch,
                            latitude = loc.latitude,
                            longitude = loc.longitude,
                            accuracy = loc.accuracy.toDouble(),
                        )
                    }
                } catch (e: Exception) { /* swallow, try again next tick */ }
            }
            // The delay counts from the end of each attempt, so a slow request stretches the gap
            // between posts beyond 15 s.
            delay(15_000)  // send / refresh every 15 s
        }
    }

    // Reconcile osmdroid overlays whenever liveLocations or mapRef changes.
    // Add new markers for new peers, drop ones no longer in the live set, and
    // keep markerRefs in sync so we don't leak overlays.
    LaunchedEffect(liveLocations.value, mapRef.value) {
        // Peers fetched before the map exists still get markers, because this effect reruns when
        // the factory sets mapRef.
        val map = mapRef.value ?: return@LaunchedEffect
        // The pass works on a mutable copy and writes it back at the end, so markerRefs changes
        // once per pass.
        val markers = markerRefs.value.toMutableMap()
        // Remove markers for peers no longer in the live set.
        val toRemove = markers.keys.filter { it !in liveLocations.value }
        for (id in toRemove) {
            markers[id]?.let { map.overlays.remove(it) }
            markers.remove(id)
        }
        // Add / update markers for current peers.
        for (peer in liveLocations.value.values) {
            // Reusing the stored marker keeps the overlay list to one marker per user; a new
            // marker is added to the overlays and recorded in the same step.
            val marker = markers[peer.userId] ?: Marker(map).also {
                map.overlays.add(it); markers[peer.userId] = it
            }
            marker.position = GeoPoint(peer.latitude, peer.longitude)
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // A peer with no user object gets an empty title.
            marker.title = peer.user?.username ?: ""
        }
        markerRefs.value = markers
        // Asks osmdroid to redraw, so added, moved or removed markers show without waiting for a
        // pan or zoom.
        map.invalidate()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WTColor.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(WTColor.surfaceAlt)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.close),
                    tint = WTColor.textPrimary,
                )
            }
            Text(
                stringResource(R.string.map_title),
                color = WTColor.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Channel chips for picking the active room
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list is empty both before the first load finishes and after a failed load, so
            // the hint shows in either case.
            if (joinedChannels.value.isEmpty()) {
                Text(
                    stringResource(R.string.map_join_channel_hint),
                    color = WTColor.textSecondary,
                    fontSize = 13.sp
                )
            } else {
                joinedChannels.value.forEach { ch ->
                    val active = selectedChannelId.value == ch.id
                    Text(
                        ch.name,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (active) WTColor.primary else WTColor.surface)
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                            .clickable { selectedChannelId.value = ch.id },
                        color = if (active) Color.White else WTColor.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The actual map view
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory runs once, when the view is first created, and it is the only place
            // mapRef gets set.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        // MAPNIK is osmdroid's standard OpenStreetMap tile source.
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        // Nothing on this screen recenters the map on peers or on the device, so
                        // it opens at this zoom and the center below.
                        controller.setZoom(14.0)
                        // Default center: Doha.
                        controller.setCenter(GeoPoint(25.2854, 51.531))

                        // Draws the device's own position apart from the peer markers; reconcile
                        // removes only the markers held in markerRefs, so this overlay stays.
                        val myLoc = MyLocationNewOverlay(
                            GpsMyLocationProvider(ctx), this
                        )
                        myLoc.enableMyLocation()
                        overlays.add(myLoc)
                        // Setting mapRef triggers the reconcile effect, which is keyed on it.
                        mapRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Keyed on Unit, so the disposer is set up once for this screen and receives the map
            // holder, the effect scope and the marker holder.
            DisposableEffect(Unit) { MapViewDisposer(mapRef, this, markerRefs) }

            // Top status pill — either "Loading…" or an error + Retry.
            if (selectedChannelId.value != null &&
                (locationsLoading.value || locationsError.value != null)
            ) {
                // Drawn after the map in the same Box, so it sits on top, centered at the upper
                // edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(WTColor.surface)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Loading is checked first; the fetch effect clears the error whenever it
                        // sets loading, so the two states are not shown together.
                        if (locationsLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = WTColor.primary,
                                strokeWidth = 2.dp
                            )
                            Text(
                                stringResource(R.string.state_loading),
                                color = WTColor.textSecondary,
                                fontSize = 11.sp
                            )
                        } else {
                            Text(
                                stringResource(R.string.state_load_failed),
                                color = WTColor.error,
                                fontSize = 11.sp,
                            )
                            // Retry only bumps retryCount; the fetch effect keyed on it rejoins
                            // the room, clears old peers and fetches again.
                            TextButton(
                                onClick = { retryCount.intValue += 1 },
                                contentPadding = PaddingValues(
                                    horizontal = 8.dp, vertical = 0.dp
                                ),
                            ) { Text(stringResource(R.string.state_retry), fontSize = 11.sp) }
                        }
                    }
                }
            }

            // Dimmed hint overlay until a channel is picked
            if (selectedChannelId.value == null) {
                // Drawn last in the Box, so it dims the whole map and sits above the pill while no
                // channel is picked.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.15f)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Filled.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = Color.White,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.map_pick_channel_to_see_peers),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
