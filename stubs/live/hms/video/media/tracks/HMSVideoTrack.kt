// Stand-in for the call SDK's video tracks (the SDK can't be had): a track keeps its sinks and hands on
// each frame that arrives; a remote track remembers the simulcast layer asked for.
package live.hms.video.media.tracks

import java.util.concurrent.CopyOnWriteArraySet
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.settings.HMSSimulcastLayerDefinition
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

abstract class HMSVideoTrack(val trackId: String) {
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    // Stands for the network or the camera: a frame that arrives for this track.
    fun deliverFrame(frame: VideoFrame) {
        sinks.forEach { it.onFrame(frame) }
    }
}

class HMSRemoteVideoTrack(
    trackId: String,
    val ssrc: Long,
    val layerDefinition: List<HMSSimulcastLayerDefinition>
) : HMSVideoTrack(trackId) {
    private var requestedLayer = HMSLayer.HIGH

    val layer: HMSLayer
        get() = requestedLayer

    fun setLayer(layer: HMSLayer) {
        requestedLayer = layer
    }

    fun addSinkInternal(sink: VideoSink, layer: HMSLayer) {
        setLayer(layer)
        addSink(sink)
    }
}

class HMSLocalVideoTrack(trackId: String) : HMSVideoTrack(trackId)
