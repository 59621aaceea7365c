package qa.tab.walkietalkie.ui.screens.call

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Owns a single [SurfaceViewRenderer]. Centralises sink add/remove so the
 * renderer is detached from a previous track **before** being attached to
 * a new one. Failures while adding or removing a sink are ignored.
 */
internal class RendererHolder {

    /** The renderer that tracks are wired to. Null until it has been set. */
    var renderer: SurfaceViewRenderer? = null

    /** The [VideoTrack] last passed to [attach], or null when nothing is
     *  attached. */
    private var attached: VideoTrack? = null

    /**
     * Detach the renderer from any existing track and wire it to
     * [track]. Idempotent: calling with the same track is a no-op.
     */
    fun attach(track: VideoTrack?) {
        // Identity check: the same track again, or null while nothing is attached, returns before
        // any sink changes.
        if (attached === track) return
        // Remove the old sink first so the renderer never receives frames from two tracks.
        attached?.let { previous -> runCatching { renderer?.let { previous.removeSink(it) } } }
        attached = track
        val r = renderer ?: return
        // A failing addSink is swallowed, but attached still names this track.
        track?.let { runCatching { it.addSink(r) } }
    }

    /**
     * Detach the renderer from the current track. Safe to call when
     * already detached.
     */
    fun detach() {
        attached?.let { prev -> runCatching { renderer?.let { prev.removeSink(it) } } }
        attached = null
    }
}
