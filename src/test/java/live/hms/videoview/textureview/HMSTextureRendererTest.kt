package live.hms.videoview.textureview

import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Size
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.settings.HMSSimulcastLayerDefinition
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.videoview.VideoViewStateChangeListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class HMSTextureRendererTest {

    private var bufferSize: Pair<Int, Int>? = null
    private val surfaceTexture = object : SurfaceTexture(0) {
        override fun setDefaultBufferSize(width: Int, height: Int) {
            bufferSize = width to height
        }
    }
    private val renderer = HMSTextureRenderer(surfaceTexture)
    private val events = mutableListOf<String>()

    init {
        renderer.addVideoViewStateChangeListener(object : VideoViewStateChangeListener {
            override fun onFirstFrameRendered() {
                events += "first" + onMain()
            }

            override fun onResolutionChange(newWidth: Int, newHeight: Int) {
                events += "${newWidth}x$newHeight" + onMain()
            }
        })
    }

    private fun onMain() = if (Looper.myLooper() == Looper.getMainLooper()) "" else " off main"

    private fun remote(ssrc: Long, id: String = "remote") = HMSRemoteVideoTrack(id, ssrc, listOf(
        HMSSimulcastLayerDefinition(HMSLayer.LOW, Size(320, 180)),
        HMSSimulcastLayerDefinition(HMSLayer.MID, Size(640, 360)),
        HMSSimulcastLayerDefinition(HMSLayer.HIGH, Size(1280, 720))))

    // Sends a frame of this size into the track, as the network does, and answers the events it raised.
    private fun deliver(track: HMSVideoTrack, width: Int, height: Int, rotation: Int = 0): List<String> {
        events.clear()
        val y = ByteBuffer.allocateDirect(width * height)
        val uv = ByteBuffer.allocateDirect(width * height / 4)
        val buffer = JavaI420Buffer.wrap(width, height, y, width, uv, width / 2, uv, width / 2, null)
        thread { track.deliverFrame(VideoFrame(buffer, rotation, 0)) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        return events.toList()
    }

    private fun renderThreads() = Thread.getAllStackTraces().keys.filter { it.name == "EglThread" }.toSet()

    @Test
    fun showsFramesOfATrackAndReportsTheRotatedSizeOnTheMainThread() {
        val track = HMSLocalVideoTrack("camera")
        renderer.addTrack(track)

        assertEquals(listOf("first", "720x1280"), deliver(track, 1280, 720, rotation = 90))
        assertEquals(720 to 1280, bufferSize)
        assertEquals(listOf("640x360"), deliver(track, 640, 360, rotation = 180))
    }

    @Test
    fun switchesTracksAndKeepsTheSameOne() {
        val first = remote(ssrc = 1)
        renderer.addTrack(first)
        deliver(first, 320, 180)

        renderer.addTrack(remote(ssrc = 1))
        assertEquals(listOf("640x360"), deliver(first, 640, 360))

        val rebound = remote(ssrc = 2)
        renderer.addTrack(rebound, enableBlackFrame = true)
        assertEquals(emptyList<String>(), deliver(first, 320, 180))
        assertEquals(listOf("1280x720"), deliver(rebound, 1280, 720))

        val local = HMSLocalVideoTrack("camera")
        renderer.addTrack(local)
        renderer.addTrack(HMSLocalVideoTrack("camera"))
        assertSame(local, renderer.getTrack())
        assertEquals(emptyList<String>(), deliver(rebound, 320, 180))
        assertEquals(listOf("640x360"), deliver(local, 640, 360))
    }

    @Test
    fun removeTrackDetachesAndReleasesTheRenderer() {
        val track = remote(ssrc = 1)
        val before = renderThreads()
        renderer.addTrack(track)
        val started = renderThreads() - before
        deliver(track, 320, 180)

        renderer.removeTrack()

        assertNull(renderer.getTrack())
        assertEquals(emptyList<String>(), deliver(track, 640, 360))
        started.forEach { it.join(2000) }
        assertEquals(listOf(false), started.map { it.isAlive })
        renderer.addTrack(track)
        assertEquals(listOf("first", "640x360"), deliver(track, 640, 360))
    }

    @Test
    fun picksTheSimulcastLayerNearestTheViewOnlyWhileAutoSelectionIsOn() {
        val track = remote(ssrc = 1)
        renderer.addTrack(track)
        renderer.displayResolution(640, 360)
        assertEquals(HMSLayer.HIGH, track.layer)

        renderer.disableAutoSimulcastLayerSelect(false)
        assertEquals(HMSLayer.MID, track.layer)
        renderer.displayResolution(300, 200)
        assertEquals(HMSLayer.LOW, track.layer)

        renderer.disableAutoSimulcastLayerSelect(true)
        renderer.displayResolution(1280, 720)
        assertEquals(HMSLayer.LOW, track.layer)
    }

    @Test
    fun aLayerChosenBeforeAnyTrackIsAppliedAtTheNextBind() {
        renderer.disableAutoSimulcastLayerSelect(false)
        renderer.displayResolution(640, 360)
        val track = remote(ssrc = 1)

        renderer.addTrack(track)

        assertEquals(HMSLayer.MID, track.layer)
    }
}
