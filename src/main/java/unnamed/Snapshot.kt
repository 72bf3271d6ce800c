package unnamed

/** A value that can be read; a read of a snapshot state is seen by the current read observer. */
interface ReadableState {
    fun getValue(): Any?
}

/** A state that never changes. */
class FixedState(private val value: Boolean) : ReadableState {
    override fun getValue(): Any? = value
}

/** A state that can change; each read is told to the current snapshot's read observer. */
class SnapshotState(private var value: Any?) : ReadableState {
    override fun getValue(): Any? {
        SnapshotRoot.current().readObserver()?.invoke(this)
        return value
    }

    fun setValue(value: Any?) {
        this.value = value
    }
}

/** A scope of state reads, current per thread, with the observer that hears them. */
class StateSnapshot internal constructor(internal var observer: ((Any) -> Unit)?) {
    fun readObserver(): ((Any) -> Unit)? = observer

    /** A snapshot inside this one: its reads reach readObserver, then this one's observer. */
    fun takeNested(readObserver: ((Any) -> Unit)?): StateSnapshot {
        val outer = observer ?: return StateSnapshot(readObserver)
        if (readObserver == null) return StateSnapshot(outer)
        return StateSnapshot { state -> readObserver(state); outer(state) }
    }

    /** Makes this snapshot current on this thread and returns the one that was. */
    fun makeCurrent(): StateSnapshot? {
        val previous = current.get()
        current.set(this)
        return previous
    }

    fun dispose() {
        observer = null
    }

    companion object {
        internal val current = ThreadLocal<StateSnapshot?>()

        fun restoreCurrent(previous: StateSnapshot?) = current.set(previous)
    }
}

object SnapshotRoot {
    private val global = StateSnapshot(null)

    /** This thread's current snapshot, or the global one that observes nothing. */
    fun current(): StateSnapshot = StateSnapshot.current.get() ?: global
}

/** Reads that the current snapshot's observer is not to see happen between enter and exit. */
object SnapshotScope {
    fun currentSnapshot(): StateSnapshot? = StateSnapshot.current.get()

    fun enterSnapshot(snapshot: StateSnapshot?): StateSnapshot? {
        snapshot?.observer = null
        return snapshot
    }

    fun exitSnapshot(snapshot: StateSnapshot?, previous: StateSnapshot?, observer: ((Any) -> Unit)?) {
        snapshot?.observer = observer
        StateSnapshot.restoreCurrent(previous)
    }
}

/** The caller's channel that state reads are recorded for. */
interface ObservedChannel

data class Subscription(@JvmField val scope: Any?, @JvmField val channel: ObservedChannel?)

/** Records the states that a watched block reads, for the channel that is being tracked. */
abstract class SubscriptionManager {
    private var tracking: ObservedChannel? = null

    fun readObserverFor(channel: ObservedChannel): (Any) -> Unit = { state -> if (tracking == channel) record(state, channel) }

    open fun beginTracking(channel: ObservedChannel) {
        tracking = channel
    }

    fun endTracking() {
        tracking = null
    }

    protected abstract fun record(state: Any, channel: ObservedChannel)
}

/** Watches one channel: its first state read is scope; once there are more, all of them are in extraScopes. */
class SingleChannelManager : SubscriptionManager() {
    var channel: ObservedChannel? = null
    var scope: Any? = null
    var extraScopes: ScopeSet? = null

    override fun beginTracking(channel: ObservedChannel) {
        this.channel = channel
        super.beginTracking(channel)
    }

    override fun record(state: Any, channel: ObservedChannel) {
        val scopes = extraScopes
        when {
            scopes != null -> scopes.add(state)
            scope == null -> scope = state
            scope != state -> extraScopes = ScopeSet().apply { add(scope!!); add(state) }
        }
    }

    fun dispose() {
        channel = null
        scope = null
        extraScopes = null
    }
}

/** Watches several channels: a subscription for each state read under each channel. */
class MultiChannelManager : SubscriptionManager() {
    val subscriptions = ArrayList<Subscription>()
    private var active = false

    fun activate() {
        active = true
    }

    override fun record(state: Any, channel: ObservedChannel) {
        val subscription = Subscription(state, channel)
        if (active && subscription !in subscriptions) subscriptions.add(subscription)
    }
}

/**
 * A hash set laid out as the promotion walk reads it: elements in slots, and metadata words of
 * eight control bytes, one a slot: 0x80 empty, 0xFF the sentinel after the last slot, and below
 * 128 a full slot (seven bits of its element's hash). A last word of sentinels follows.
 */
class ScopeSet {
    var elements = arrayOfNulls<Any?>(7)
    var metadata = emptyMetadata(7)
    private var size = 0

    fun add(element: Any): Boolean {
        if (indexOf(element) >= 0) return false
        if ((size + 1) * 8 > elements.size * 7) grow()
        insert(element)
        size++
        return true
    }

    private fun indexOf(element: Any): Int {
        var slot = home(element)
        while (true) {
            if (control(slot) == EMPTY) return -1
            if (elements[slot] == element) return slot
            slot = (slot + 1) % elements.size
        }
    }

    private fun insert(element: Any) {
        var slot = home(element)
        while (control(slot) != EMPTY) slot = (slot + 1) % elements.size
        elements[slot] = element
        setControl(slot, (element.hashCode() and 0x7f).toLong())
    }

    private fun grow() {
        val old = elements
        elements = arrayOfNulls(old.size * 2 + 1)
        metadata = emptyMetadata(elements.size)
        for (element in old) if (element != null) insert(element)
    }

    private fun home(element: Any) = ((element.hashCode() * -0x61c88647) ushr 7) % elements.size

    private fun control(slot: Int) = (metadata[slot shr 3] ushr ((slot and 7) shl 3)) and 0xffL

    private fun setControl(slot: Int, control: Long) {
        val shift = (slot and 7) shl 3
        metadata[slot shr 3] = (metadata[slot shr 3] and (0xffL shl shift).inv()) or (control shl shift)
    }

    private companion object {
        const val EMPTY = 0x80L

        /** capacity is 8 * k - 1: k words of slots, the sentinel in the last byte, then a word of sentinels. */
        fun emptyMetadata(capacity: Int): LongArray {
            val words = (capacity + 1) / 8
            val metadata = LongArray(words + 1) { -0x7f7f7f7f7f7f7f80L }
            metadata[words - 1] = metadata[words - 1] or (0xffL shl 56)
            metadata[words] = -1L
            return metadata
        }
    }
}
