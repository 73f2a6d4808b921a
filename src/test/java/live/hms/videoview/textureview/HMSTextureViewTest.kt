package live.hms.videoview.textureview

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import live.hms.videoview.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HMSTextureViewTest {

    private val view = Robolectric.buildActivity(ExampleActivity::class.java).setup().get().videoView
    private var time = 0L

    init {
        // What the platform does once the view is drawn with its 1000x1000 surface.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1000, 1000)
    }

    private fun touch(action: Int, vararg points: Pair<Int, Int>) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) {
            MotionEvent.PointerCoords().apply { x = points[it].first.toFloat(); y = points[it].second.toFloat() }
        }
        time += 20
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    // Two fingers about the centre, spreading from 200 px apart to `span` px apart.
    private fun pinch(span: Int) {
        touch(MotionEvent.ACTION_DOWN, 400 to 500)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400 to 500, 600 to 500)
        for (half in 100..span / 2 step 50) touch(MotionEvent.ACTION_MOVE, 500 - half to 500, 500 + half to 500)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500 - span / 2 to 500, 500 + span / 2 to 500)
        touch(MotionEvent.ACTION_UP, 500 - span / 2 to 500)
    }

    private fun drag(dx: Int) {
        touch(MotionEvent.ACTION_DOWN, 500 to 500)
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, 500 + dx * step / 4 to 500)
        touch(MotionEvent.ACTION_UP, 500 + dx to 500)
    }

    // Scale, x and y translation of the transform the view shows, to a tenth.
    private fun transform(): List<Float> {
        val values = FloatArray(9)
        view.getTransform(null).getValues(values)
        return listOf(Matrix.MSCALE_X, Matrix.MTRANS_X, Matrix.MTRANS_Y).map { Math.round(values[it] * 10) / 10f }
    }

    @Test
    fun pinchZoomsAboutItsFocusUpToTheMaxZoom() {
        pinch(2000)
        assertEquals(listOf(3f, -1000f, -1000f), transform())

        view.resetZoomAndPan()
        assertTrue(view.getTransform(null).isIdentity)
        view.setMaxZoom(1.5f)
        pinch(2000)
        assertEquals(listOf(1.5f, -250f, -250f), transform())
    }

    @Test
    fun dragPansOnlyWithinThePicture() {
        drag(300)
        assertTrue(view.getTransform(null).isIdentity)

        pinch(2000)
        drag(300)
        assertEquals(listOf(3f, -700f, -1000f), transform())
        drag(-5000)
        assertEquals(listOf(3f, -2000f, -1000f), transform())
    }

    @Test
    fun nothingIsZoomedWhileZoomAndPanIsOff() {
        view.enableZoomAndPan(false)
        pinch(2000)
        drag(300)
        assertTrue(view.getTransform(null).isIdentity)
    }
}
