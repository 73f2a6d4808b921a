package live.hms.video.video.utils.matrix

import android.graphics.Matrix
import live.hms.videoview.ZoomPanManager

internal class MatrixManager(private val zoomPanManager: ZoomPanManager, private val callback: Callback) {

    private val matrix = Matrix()
    private val values = FloatArray(9)
    private var width = 0f
    private var height = 0f

    fun setContainerSize(width: Int, height: Int, reset: Boolean) {
        this.width = width.toFloat()
        this.height = height.toFloat()
        if (reset) reset()
    }

    fun reset() {
        matrix.reset()
        callback.onMatrixUpdate(matrix)
    }

    // Scales about the focus, the total scale held between MIN_ZOOM and the manager's max zoom, then
    // keeps the picture over the container as a pan does.
    fun zoom(scaleFactor: Float, focusX: Float, focusY: Float) {
        matrix.getValues(values)
        val scale = values[Matrix.MSCALE_X]
        val newScale = (scale * scaleFactor).coerceIn(ZoomPanManager.MIN_ZOOM, zoomPanManager.maxZoomLevel)
        matrix.postScale(newScale / scale, newScale / scale, focusX, focusY)
        pan(0f, 0f)
    }

    // Moves the picture, but never so far that the container shows past its edge.
    fun pan(dx: Float, dy: Float) {
        matrix.getValues(values)
        val scale = values[Matrix.MSCALE_X]
        val x = (values[Matrix.MTRANS_X] + dx).coerceIn(width * (1 - scale), 0f)
        val y = (values[Matrix.MTRANS_Y] + dy).coerceIn(height * (1 - scale), 0f)
        matrix.setScale(scale, scale)
        matrix.postTranslate(x, y)
        callback.onMatrixUpdate(matrix)
    }

    interface Callback {
        fun onMatrixUpdate(matrix: Matrix)
    }
}
