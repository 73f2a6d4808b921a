package live.hms.video.video.utils.gesture

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import live.hms.video.video.utils.matrix.MatrixManager

internal class ZoomGestureDetector(context: Context, private val matrixManager: MatrixManager) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {

    private val detector = ScaleGestureDetector(context, this)

    fun interceptTouch(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return detector.isInProgress
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        matrixManager.zoom(detector.scaleFactor, detector.focusX, detector.focusY)
        return true
    }
}
