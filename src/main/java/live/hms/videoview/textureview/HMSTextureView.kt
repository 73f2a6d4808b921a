package live.hms.videoview.textureview

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.videoview.ZoomPanManager

// Shows a track on its own SurfaceTexture through HMSTextureRenderer, zoomed and panned by ZoomPanManager.
class HMSTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs) {

    private var renderer: HMSTextureRenderer? = null
    private var track: HMSVideoTrack? = null

    private val zoomPanManager = ZoomPanManager(context, object : ZoomPanManager.ZoomPanCallBack {
        override fun onMatrixUpdate(translationMatrix: Matrix) = setTransform(translationMatrix)
    })

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                renderer = HMSTextureRenderer(surface)
                track?.let { renderer?.addTrack(it) }
                onSurfaceTextureSizeChanged(surface, width, height)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                renderer?.displayResolution(width, height)
                zoomPanManager.setContainerSize(width, height)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                renderer?.removeTrack()
                renderer = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    fun addTrack(track: HMSVideoTrack) {
        this.track = track
        renderer?.addTrack(track)
    }

    fun removeTrack() {
        track = null
        renderer?.removeTrack()
    }

    fun enableZoomAndPan(enable: Boolean) = zoomPanManager.enableZoomAndPan(enable)

    fun setMaxZoom(zoom: Float) = zoomPanManager.setMaxZoom(zoom)

    fun resetZoomAndPan() = zoomPanManager.resetZoomAndPan()

    override fun onTouchEvent(event: MotionEvent): Boolean =
        zoomPanManager.shouldInterceptGesture(event) || super.onTouchEvent(event)
}
