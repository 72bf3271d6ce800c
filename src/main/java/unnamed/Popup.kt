package unnamed

/** Places a popup beside its anchor; sizes and the result pack x (or width) high and y (or height) low. */
interface PopupPositioner {
    fun calculatePosition(anchorBounds: IntBounds, windowSize: Long, layoutDirection: LayoutDir, popupSize: Long): Long
}

data class IntBounds(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int)

enum class LayoutDir { Ltr, Rtl }

/** A value that the caller gives on demand: a popup offset, or a watched block's result. */
fun interface ValueProvider {
    fun get(): Any?
}

/** An offset with x in the high 32 bits of packed and y in the low 32. */
class IntOffsetBox(@JvmField val packed: Long)

object ComposeUtils {
    /**
     * Where a popup of popupSize starts on one axis of a window of windowSize: from position
     * onwards left to right, ending at position right to left, and moved back inside the window
     * where it would leave it.
     */
    fun alignedPosition(position: Int, popupSize: Int, windowSize: Int, ltr: Boolean): Int {
        val start = if (ltr) position else position - popupSize
        return start.coerceAtMost(windowSize - popupSize).coerceAtLeast(0)
    }

    /** A state whose reads the current snapshot's read observer sees. */
    fun mutableState(initial: Any?): SnapshotState = SnapshotState(initial)
}
