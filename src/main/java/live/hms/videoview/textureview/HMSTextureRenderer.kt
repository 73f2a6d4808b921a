/*
 * Draws a video track onto the given SurfaceTexture through a WebRTC SurfaceEglRenderer that
 * shares the app-wide EGL context. The lazily built track manager drives the lifecycle: it calls
 * init to create the renderer and release to tear it down, and it reads the renderer as its video
 * sink. Renderer callbacks are posted to the main looper, where they update the manager and resize
 * the texture's buffer. The public methods forward to the manager.
 */
package live.hms.videoview.textureview

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.CountDownLatch
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.utils.SharedEglContext
import live.hms.videoview.VideoViewStateChangeListener
import live.hms.videoview.common.VideoTrackManager
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceEglRenderer
import org.webrtc.ThreadUtils

class HMSTextureRenderer(private val surfaceTexture: SurfaceTexture) {

    internal var renderer: SurfaceEglRenderer? = null

    val TAG = "HMSTextureRenderer"

    /**
     * Lazy, so the manager is built on first use by a public method or a render callback. Its
     * lambdas read the renderer field when called, not when the manager is built.
     */
    private val videoTrackManager by lazy {
        VideoTrackManager(
            attachedVideoSink = { renderer!! },
            initRenderer = { init() },
            releaseRenderer = ::release,
            clearFrame = {
                renderer?.clearImage()
            },
            false
        )
    }

   internal fun init() {
        val renderer = SurfaceEglRenderer(UUID.randomUUID().toString())
        ThreadUtils.checkIsOnMainThread()

        renderer.init(
            SharedEglContext.context, object : RendererCommon.RendererEvents {
                override fun onFirstFrameRendered() {
                    Handler(Looper.getMainLooper()).post {
                        videoTrackManager.onFirstFrameRendered()
                    }
                }

                override fun onFrameResolutionChanged(
                    videoWidth: Int,
                    videoHeight: Int,
                    rotation: Int
                ) {
                    // Swaps the sides for quarter turns. A 1280x720 frame at rotation 90 gives 720
                    // wide and 1280 high. Rotations 0 and 180 keep 1280x720.
                    val dimensionRotatedWidth = if (rotation % 180 == 0) videoWidth else videoHeight
                    val dimensionRotatedHeight = if (rotation % 180 == 0) videoHeight else videoWidth

                    // Posting moves the manager update and the buffer resize onto the main thread,
                    // whichever thread the callback arrives on. The texture buffer then matches
                    // the upright frame size.
                    Handler(Looper.getMainLooper()).post {
                        videoTrackManager.onFrameResolutionChanged(dimensionRotatedWidth, dimensionRotatedHeight, rotation)
                        surfaceTexture.setDefaultBufferSize(dimensionRotatedWidth, dimensionRotatedHeight)
                    }
                }
            }, EglBase.CONFIG_PLAIN, GlRectDrawer()
        )
        renderer.createEglSurface(surfaceTexture)
        // Set only after the EGL surface exists; until then attachedVideoSink throws on the null
        // renderer.
        this.renderer = renderer
    }


    internal fun release() {
        // Release before any init only logs and returns, so it is a no-op.
        renderer ?: run {
            Log.d(TAG, "HMSTextureRenderer Release called without init ")
            return
        }
        ThreadUtils.checkIsOnMainThread()
        // Blocks until the renderer reports the EGL surface released; awaitUninterruptibly keeps
        // waiting through interrupts. Then the renderer itself, with its render thread and EGL
        // context, is released; the next init makes a new one.
        val completionLatch = CountDownLatch(1)
        renderer?.releaseEglSurface {
            completionLatch.countDown()
        }
        ThreadUtils.awaitUninterruptibly(completionLatch)
        renderer?.release()
    }

    fun removeTrack() {
        videoTrackManager.removeTrack()
    }

    fun getTrack(): HMSVideoTrack? = videoTrackManager.currentTrack

    // Uses the track manager's own default for the black frame option
    fun addTrack(track: HMSVideoTrack) {
        videoTrackManager.addTrack(track)
    }

    /**
     * A call with only a track resolves to the one-argument overload above, because Kotlin prefers
     * the overload that needs no default value. This default is used only through named or
     * reflective calls.
     */
    fun addTrack(track: HMSVideoTrack, enableBlackFrame: Boolean = false) {
        videoTrackManager.addTrack(track, enableBlackFrame)
    }

    fun addVideoViewStateChangeListener(videoViewStateChangeListener: VideoViewStateChangeListener?) {
        videoTrackManager.setVideoViewStateChangeListener(videoViewStateChangeListener)
    }

    fun disableAutoSimulcastLayerSelect(isDisabled: Boolean) {
        videoTrackManager.disableAutoSimulcastLayerSelect(isDisabled)
    }

    /**
     * Passes the on-screen view size to the manager.
     */
    fun displayResolution(width: Int, height: Int) {
        videoTrackManager.onSizeChanged(width, height)
    }
}
