package unnamed

import android.graphics.Matrix

/** The drawing size, packed as two float bit patterns (width high), and the transform to draw with. */
class CanvasContext(private var size: Long) {
    private val transform = CanvasTransform()

    fun transform(): CanvasTransform = transform
    fun packedSize(): Long = size

    fun applySize(packed: Long) {
        size = packed
    }
}

/** A drawing transform: each call is applied before what the matrix already holds, as a canvas does. */
class CanvasTransform : Matrix() {
    fun translate(dx: Float, dy: Float) {
        preTranslate(dx, dy)
    }

    fun rotate(degrees: Float) {
        preRotate(degrees)
    }

    fun scale(scaleX: Float, scaleY: Float) {
        preScale(scaleX, scaleY)
    }
}
