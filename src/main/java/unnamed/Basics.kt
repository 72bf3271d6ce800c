package unnamed

import java.io.Closeable

object CoreUtils {
    /** Shallower nodes first; two different nodes at one depth are told apart by identity. */
    @JvmField
    val NODE_COMPARATOR: Comparator<LayoutNodeRef> =
        compareBy<LayoutNodeRef> { it.depth }.thenBy { System.identityHashCode(it) }
}

// What the Kotlin standard library keeps internal to its own inline code.
object StreamUtils {
    /** Closes after a failure without hiding it: a second failure is added as suppressed. */
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        if (cause == null) return closeable.close()
        try {
            closeable.close()
        } catch (closeFailure: Throwable) {
            cause.addSuppressed(closeFailure)
        }
    }
}

object ResultUtils {
    /** A frame's result is a Result once it is resumed: a failure is thrown. */
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.exceptionOrNull()?.let { throw it }
    }
}

/** What MultiKindWrapper is to its callers beside its other roles: one object whose kind picks its jobs. */
interface SharedContract
