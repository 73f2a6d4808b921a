/*
 * Attaches at most one HMSVideoTrack at a time to a renderer sink that the owner supplies through
 * lambdas. The renderer is initialised on the first addTrack and released by removeTrack, with a
 * flag that stops it from being set up or torn down twice. For remote tracks with auto simulcast
 * on, it picks the layer whose resolution area is closest to the view size. A size change that
 * arrives before a track is bound sets pendingTrackUpdate, and the next bind uses that layer when
 * it adds the sink. After a bind, later size changes go to the track through setLayer. Renderer
 * events are reposted to the main looper for the listener.
 */
package live.hms.videoview.common

import android.os.Handler
import android.os.Looper
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.videoview.ResolutionChangeListener
import live.hms.videoview.VideoViewStateChangeListener
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

internal 
class VideoTrackManager(
    val attachedVideoSink: () -> VideoSink,
    val initRenderer: (RendererCommon.RendererEvents) -> Unit,
    val releaseRenderer: () -> Unit,
    val clearFrame: () -> Unit,
    val enableAutoSimulcast: Boolean = true
):RendererCommon.RendererEvents {


    var currentTrack: HMSVideoTrack?  = null
        private set

    private var videoViewStateChangeListener: VideoViewStateChangeListener? = null
    private var resolutionChangeListener: ResolutionChangeListener? = null
    private var currentWidth = -1
    private var currentHeight = -1

    private var isAutoSimulcastEnabled = enableAutoSimulcast
    private var pendingTrackUpdate:Boolean = false
    private var isInitialised = false

    /**
     * A remote track with the same trackId and ssrc, or a local track with the same trackId, is
     * ignored. Any other track replaces the current one, and a null track only unbinds.
     */
    fun addTrack(track: HMSVideoTrack?, enableBlackFrame:Boolean = false) {

        // Runs before the same-track checks, so even a null or repeated track leaves the renderer
        // initialised.
        safeInit()
        if( track is HMSRemoteVideoTrack &&
            currentTrack is HMSRemoteVideoTrack &&
            currentTrack?.trackId == track.trackId &&
            (currentTrack as? HMSRemoteVideoTrack)?.ssrc == track.ssrc) {
            return
        }

        if( track is HMSLocalVideoTrack && currentTrack is HMSLocalVideoTrack
            && currentTrack?.trackId == track.trackId) {
            return
        }

        if (currentTrack!= null) {
            currentTrack?.let {
                unbind(it)
                // The frame is cleared only when a previous track was actually unbound.
                if(enableBlackFrame)
                    clearFrame()
            }
        }

        if( track!=null) {
            bind(track)
        }
    }

    private fun bind(track: HMSVideoTrack) {
        // With false, the chosen layer is not sent through setLayer; it is passed to
        // addSinkInternal instead. It is null when no update was pending, and then the track's own
        // layer is used.
        val optimalLayer = updateSimulcastLayer(track, false)

        if(track is HMSRemoteVideoTrack) {
            track.addSinkInternal(attachedVideoSink(), optimalLayer ?: track.layer)
        } else if( track is HMSLocalVideoTrack) {
            track.addSink(attachedVideoSink())
        }

        this.currentTrack = track
    }

    private fun unbind(track: HMSVideoTrack) {

        // attachedVideoSink() is called again here, so it must return the same sink that was added
        // in bind.
        track.removeSink(attachedVideoSink())

        this.currentTrack = null
    }

    private fun safeInit() {
        if( !isInitialised ) {
            initRenderer(this)
            isInitialised = true
        }
    }

    private fun safeRelease() {
        if( isInitialised ) {
            releaseRenderer()
            isInitialised = false
        }
    }

    internal fun removeTrack() {
        if (currentTrack == null) {
            safeRelease()
            return
        }

        currentTrack?.let {
            this.unbind(it)
        }

        safeRelease()
    }

    internal fun setVideoViewStateChangeListener(videoViewStateChangeListener: VideoViewStateChangeListener?) {
        this.videoViewStateChangeListener = videoViewStateChangeListener
    }

    override fun onFirstFrameRendered() {
        // A new main-thread Handler is made for each callback, so the listener always runs on the
        // main looper.
        Handler(Looper.getMainLooper()).post {
            videoViewStateChangeListener?.onFirstFrameRendered()
        }
    }

    /**
     * Rotation is not forwarded to the listener.
     */
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        Handler(Looper.getMainLooper()).post {
            videoViewStateChangeListener?.onResolutionChange(videoWidth, videoHeight)
        }
    }

    internal fun onSizeChanged(
        changedWidth: Int,
        changedHeight: Int
    ) {
        // Repeated calls with an unchanged size do nothing.
        if( currentWidth != changedWidth || currentHeight != changedHeight) {
            currentWidth = changedWidth
            currentHeight = changedHeight
            dispatchAutoSimulcastLayerUpdate()
        }

    }

    /**
     * Dispatch layer update only if enabled
     */
    private fun dispatchAutoSimulcastLayerUpdate() {
        // Once an update is pending, further calls are ignored until a bind or layer update clears
        // it. With no track, the flag is only set, and the next bind consumes it. With a remote
        // track, the flag is set and then cleared at once by updateSimulcastLayer. A local track
        // is left alone.
        if( isAutoSimulcastEnabled && !pendingTrackUpdate ) {
            when(currentTrack) {
                null -> {
                    pendingTrackUpdate = true
                }
                is HMSRemoteVideoTrack -> {
                    pendingTrackUpdate = true
                    (currentTrack as? HMSRemoteVideoTrack)?.let {
                        updateSimulcastLayer(it, true)
                    }
                }
                else -> {
                    /* Do nothing */
                }
            }
        }
    }

    private fun updateSimulcastLayer(
        track: HMSVideoTrack,
        dispatchLayerInfoToSfu: Boolean
    ): HMSLayer? {
        /* Update layer based on resolution */

        var preferredLayer: HMSLayer? = null

        // The pending flag is cleared only for remote tracks, so binding a local track leaves an
        // earlier pending request in place.
        if (pendingTrackUpdate && isAutoSimulcastEnabled) {
            if (track is HMSRemoteVideoTrack) {
                preferredLayer = pickTheClosestLayerBasedOnResolution(
                    track,
                    currentWidth,
                    currentHeight
                )
                preferredLayer?.run {
                    if (dispatchLayerInfoToSfu) {
                        track.setLayer(this)
                    }
                }
                pendingTrackUpdate = false
            }
        }
        return preferredLayer
    }

    /**
     * The comparison uses area. For a 640x360 view (230400) and layers of 1280x720 (diff 691200)
     * and 640x360 (diff 0), the 640x360 layer wins. On a tie the earlier layer is kept because the
     * test uses strict <.
     */
    private fun pickTheClosestLayerBasedOnResolution(
        track: HMSRemoteVideoTrack,
        viewWidth: Int,
        viewHeight: Int
    ): HMSLayer? {

        val layers = track.layerDefinition

        if (layers.isNullOrEmpty()) return null

        var closestLayer = layers.last()
        var closestDiff = Int.MAX_VALUE
        val videoViewSurfaceArea = viewWidth * viewHeight
        for (layer in layers) {
            val layerSurfaceArea = layer.resolution.width * layer.resolution.height
            val diff = kotlin.math.abs(videoViewSurfaceArea - layerSurfaceArea)
            if (diff < closestDiff) {
                closestDiff = diff
                closestLayer = layer
            }
        }
        return closestLayer.layer
    }

    /**
     * Turning auto selection back on sends a layer update right away for the current view size.
     */
    internal fun disableAutoSimulcastLayerSelect(isDisabled: Boolean) {
        isAutoSimulcastEnabled = !isDisabled
        dispatchAutoSimulcastLayerUpdate()
    }
}
