/*
 * Routes touch events to a zoom detector and a pan detector that both drive one shared
 * MatrixManager, and passes each matrix that manager reports on to the owner's ZoomPanCallBack.
 * The MatrixManager is built lazily with this object passed in, so its onMatrixUpdate calls come
 * back here. The detectors are also lazy and are first built when a touch is checked while zoom is
 * enabled. Zoom stays off until enableZoomAndPan(true) is called.
 */
package live.hms.videoview

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import live.hms.video.video.utils.gesture.PanGestureDetector
import live.hms.video.video.utils.gesture.ZoomGestureDetector
import live.hms.video.video.utils.matrix.MatrixManager

internal class ZoomPanManager(context: Context,
                              private val zoomPanCallBack: ZoomPanCallBack) : MatrixManager.Callback {

    private val matrixManager: MatrixManager by lazy { MatrixManager(this, this) }

    private val zoomGestureDetector: ZoomGestureDetector by lazy {
        ZoomGestureDetector(context, matrixManager)
    }

    private val panGestureDetector: PanGestureDetector by lazy {
        PanGestureDetector(context, matrixManager)
    }
    internal var maxZoomLevel: Float = MAX_ZOOM
    internal var isZoomEnabled = false

    internal fun shouldInterceptGesture(event: MotionEvent): Boolean {
        // With zoom disabled the detectors are never touched, so every event passes through to the
        // view.
        if(!isZoomEnabled) return false
        // Both detectors are called before the results are combined, so each sees every event even
        // when the other claims it; writing the two calls inside one || would skip the pan
        // detector whenever zoom returns true.
        val zoomGesture = zoomGestureDetector.interceptTouch(event)
        val panGesture = panGestureDetector.interceptTouch(event)
        return zoomGesture || panGesture
    }

    internal fun setContainerSize(width:Int,height:Int) {
        matrixManager.setContainerSize(width,height, true)

    }

    /**
     * Called by the MatrixManager after a zoom, pan or reset changes the matrix; the matrix is
     * forwarded unchanged.
     */
    override fun onMatrixUpdate(matrix: Matrix) {
        zoomPanCallBack.onMatrixUpdate(matrix)
    }

    interface ZoomPanCallBack {
        fun onMatrixUpdate(translationMatrix: Matrix)
    }

    internal fun resetZoomAndPan() {
        matrixManager.reset()
    }

    internal fun setMaxZoom(zoom: Float) {
        maxZoomLevel = zoom
    }

    internal fun enableZoomAndPan(enable: Boolean) {
        this.isZoomEnabled = enable
    }

    companion object {
        val MIN_ZOOM = 1.0f
        val MAX_ZOOM = 3.0f
    }
}
