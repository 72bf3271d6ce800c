package unnamed

import java.util.TreeSet

/** The caller's layout node, as the depth-sorted set orders it. */
interface LayoutNodeRef {
    val depth: Int
    fun isAttached(): Boolean
}

/** The set of kind 9: layout nodes in the order of CoreUtils.NODE_COMPARATOR. */
class NodeTreeSet(comparator: Comparator<LayoutNodeRef>) : TreeSet<LayoutNodeRef>(comparator)

/** A value that a caller marks as retained; requireRetained checks for it. */
interface RetainedObject

/** The value of a kind without a case of its own. */
class DefaultHolder

/** The store of kind 17: its values, made when the store is prepared on entering. */
class ValuesStore {
    var disposed = false
    var entered = false
    var values: HashMap<Any, Any?>? = null

    fun prepare() {
        if (values == null) values = HashMap()
    }
}

/** The list of kind 28: longs in content, of which the first size are in use. */
class GrowableLongArray(capacity: Int = 16) {
    var content = LongArray(capacity)
    var size = 0
}

/** One arc of a curve between two weights, from (x1, y1) to (x2, y2), drawn in mode. */
class CurveArc(
    @JvmField val mode: Int,
    @JvmField val startWeight: Float,
    @JvmField val endWeight: Float,
    @JvmField val x1: Float,
    @JvmField val y1: Float,
    @JvmField val x2: Float,
    @JvmField val y2: Float
)

object SparseArrays {
    /** Marks a removed value; its key reads as absent. */
    @JvmField
    val DELETED = Any()

    /** The index of key in the first size keys, or the inverted insertion point. */
    fun binarySearch(keys: LongArray, size: Int, key: Long): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            val middle = (low + high) ushr 1
            val found = keys[middle]
            when {
                found < key -> low = middle + 1
                found > key -> high = middle - 1
                else -> return middle
            }
        }
        return low.inv()
    }
}

/** Values by sorted long keys. A removed value becomes DELETED, and its slot is reused or compacted away. */
class LongSparseMap(capacity: Int = 10) {
    var keys = LongArray(capacity)
    var values = arrayOfNulls<Any?>(capacity)
    var size = 0
    private var garbage = false

    fun put(key: Long, value: Any?) {
        var index = SparseArrays.binarySearch(keys, size, key)
        if (index >= 0) {
            values[index] = value
            return
        }
        index = index.inv()
        if (index < size && values[index] === SparseArrays.DELETED) {
            keys[index] = key
            values[index] = value
            return
        }
        if (garbage && size >= keys.size) {
            compact()
            index = SparseArrays.binarySearch(keys, size, key).inv()
        }
        if (size >= keys.size) {
            val capacity = maxOf(size * 2, 4)
            keys = keys.copyOf(capacity)
            values = values.copyOf(capacity)
        }
        keys.copyInto(keys, index + 1, index, size)
        values.copyInto(values, index + 1, index, size)
        keys[index] = key
        values[index] = value
        size++
    }

    fun remove(key: Long) {
        val index = SparseArrays.binarySearch(keys, size, key)
        if (index >= 0 && values[index] !== SparseArrays.DELETED) {
            values[index] = SparseArrays.DELETED
            garbage = true
        }
    }

    private fun compact() {
        var kept = 0
        for (i in 0 until size) {
            if (values[i] !== SparseArrays.DELETED) {
                keys[kept] = keys[i]
                values[kept] = values[i]
                kept++
            }
        }
        values.fill(null, kept, size)
        size = kept
        garbage = false
    }
}
