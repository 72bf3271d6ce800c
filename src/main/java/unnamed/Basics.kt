package unnamed

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import kotlin.coroutines.Continuation
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

// The errors that the jobs raise, each with the message that its caller gives.
object CompositionErrors { fun illegalState(message: String): Nothing = throw IllegalStateException(message) }
object CoroutineErrors { fun illegalState(message: String): Nothing = throw IllegalStateException(message) }
object LayoutErrors { fun illegalState(message: String): Nothing = throw IllegalStateException(message) }
object SnapshotErrors { fun illegalState(message: String): Nothing = throw IllegalStateException(message) }
object SizeErrors { fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message) }
object CollectionErrors { fun fail(message: String): Nothing = throw IndexOutOfBoundsException(message) }

// Hand-ons to the Kotlin standard library.
object CoreUtils {
    /** Shallower nodes first; two different nodes at one depth are told apart by identity. */
    @JvmField
    val NODE_COMPARATOR: Comparator<LayoutNodeRef> =
        compareBy<LayoutNodeRef> { it.depth }.thenBy { System.identityHashCode(it) }

    fun areEqual(first: Any?, second: Any?): Boolean = first == second
}

object CollectionUtils {
    fun <T> toSet(items: Iterable<T>): Set<T> = items.toSet()
    fun <T> plus(items: Collection<T>, more: Iterable<T>): List<T> = items + more
}

object IterableUtils {
    fun sizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

object StreamUtils {
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)
    fun readBytes(input: InputStream): ByteArray = input.readBytes()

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

object StringExtras {
    fun removePrefix(text: String, prefix: String): String = text.removePrefix(prefix)
    fun endsWith(text: String, suffix: String): Boolean = text.endsWith(suffix)
}

object TextCharsets { @JvmField val UTF_8: Charset = Charsets.UTF_8 }
object EmptyValues { @JvmField val LIST: List<Any?> = emptyList() }
object UnitMarker { @JvmField val INSTANCE: Unit = Unit }
object SuspendState { @JvmField val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED }

object ResultUtils {
    /** A frame's result is a Result once it is resumed: a failure is thrown. */
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.exceptionOrNull()?.let { throw it }
    }
}

object ArrayUtils {
    fun copyInto(source: LongArray, destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int): LongArray =
        source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/** The caller's suspended coroutine, as the flow job resumes it. */
typealias CoroutineFrame = Continuation<Any?>

@Suppress("UNCHECKED_CAST")
fun <T> Json.encode(serializer: SerializationStrategy<T>, value: Any?): String = encodeToString(serializer, value as T)

fun <T> Json.decode(serializer: DeserializationStrategy<T>, text: String): T = decodeFromString(serializer, text)

/** What MultiKindWrapper is to its callers beside its other roles: one object whose kind picks its jobs. */
interface SharedContract
