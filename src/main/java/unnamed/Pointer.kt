package unnamed

/** Turns a position on the screen into one local to the caller's layout; positions pack two float bit patterns. */
fun interface PositionConverter {
    fun screenToLocal(position: Long): Long
}

/** One pointer of a pointer event. */
data class PointerInputData(
    @JvmField val id: Long,
    @JvmField val uptime: Long,
    @JvmField val position: Long,
    @JvmField val positionOnScreen: Long,
    @JvmField val down: Boolean,
    @JvmField val pressure: Float,
    @JvmField val type: Int,
    @JvmField val historical: List<Any?>,
    @JvmField val scrollDelta: Long,
    @JvmField val originalPosition: Long,
    @JvmField val buttons: Int,
    @JvmField val metaState: Int
)

/** What is kept of a pointer that is down, for its next change. */
data class PreviousPointer(@JvmField val uptime: Long, @JvmField val positionOnScreen: Long, @JvmField val down: Boolean)

/** A pointer's current values beside its previous ones. */
data class PointerChange(
    @JvmField val id: Long,
    @JvmField val uptime: Long,
    @JvmField val position: Long,
    @JvmField val down: Boolean,
    @JvmField val pressure: Float,
    @JvmField val previousUptime: Long,
    @JvmField val previousPosition: Long,
    @JvmField val previousDown: Boolean,
    @JvmField val type: Int,
    @JvmField val historical: List<Any?>,
    @JvmField val scrollDelta: Long,
    @JvmField val originalPosition: Long,
    @JvmField val buttons: Int,
    @JvmField val metaState: Int
)
