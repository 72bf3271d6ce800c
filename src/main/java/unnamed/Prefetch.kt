package unnamed

import android.view.View

/** The caller's lazy layout: the constraints of its children, and the prefetch of one of them. */
interface LazyLayoutInfo {
    val childConstraints: Long
    fun prefetch(index: Int, constraints: Long)
}

/** What a prefetch reads: the layout info's state, where handles come from, and whether it is urgent. */
class PrefetchState(
    @JvmField val layoutInfoState: ReadableState,
    @JvmField val handleProvider: PrefetchHandleProvider,
    @JvmField val isUrgent: Boolean
)

/** Gives prefetch handles when it has an executor; the canvas context goes with each request. */
class PrefetchHandleProvider(@JvmField val executor: PrefetchExecutor?, @JvmField val canvasContext: CanvasContext?)

class PrefetchExecutor(@JvmField val scheduler: PrefetchScheduler)

interface PrefetchScheduler {
    fun schedule(request: PrefetchRequestHandle)
}

interface PrefetchHandle

object EmptyPrefetchHandles {
    /** The handle of a prefetch that was not scheduled. */
    @JvmField
    val NONE: PrefetchHandle = object : PrefetchHandle {}
}

class BoxedConstraints(@JvmField val value: Long)

data class PrioritizedRequest(@JvmField val priority: Int, @JvmField val request: PrefetchRequestHandle)

/** Prefetches the item at index of a layout through its layout info. */
class PrefetchItemProvider(@JvmField val index: Int, private val layoutInfo: LazyLayoutInfo) {
    fun prefetch(constraints: Long) = layoutInfo.prefetch(index, constraints)
}

/** A scheduled prefetch of one item: run does it with the constraints that were set. */
class PrefetchRequestHandle(
    @JvmField val executor: PrefetchExecutor,
    @JvmField val index: Int,
    @JvmField val canvasContext: CanvasContext?,
    private val itemProvider: PrefetchItemProvider
) : PrefetchHandle, Runnable {
    var constraints: BoxedConstraints? = null

    override fun run() {
        itemProvider.prefetch(checkNotNull(constraints) { "Prefetch of item $index has no constraints" }.value)
    }
}

/**
 * Queues requests and is posted to its host view once until it runs; then it carries them out,
 * higher priority first, in the order queued within a priority.
 */
class ViewPrefetchScheduler(@JvmField val host: View) : PrefetchScheduler, Runnable {
    @JvmField val requests = ArrayList<PrioritizedRequest>()
    @JvmField var posted = false

    override fun schedule(request: PrefetchRequestHandle) {
        requests.add(PrioritizedRequest(0, request))
        if (!posted) {
            posted = true
            host.post(this)
        }
    }

    override fun run() {
        posted = false
        val queued = requests.sortedByDescending { it.priority }
        requests.clear()
        for (entry in queued) entry.request.run()
    }
}
