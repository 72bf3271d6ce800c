package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A flow: collect hands its values to collector, or suspends and resumes continuation later. */
interface ValueFlow {
    fun collect(collector: ValueCollector, continuation: Continuation<Any?>): Any?
}

fun interface ValueCollector {
    fun emit(value: Any?)
}

/** The flow's body: it emits to collector, and returns COROUTINE_SUSPENDED to resume frame later. */
fun interface FlowBlock {
    fun run(collector: ValueCollector, frame: Continuation<Any?>): Any?
}

interface CollectorFrame {
    fun release()
}

/** Hands emitted values to collector until it is released; an emit after that is refused. */
class CheckedCollector(private val collector: ValueCollector, @JvmField val context: CoroutineContext) : ValueCollector, CollectorFrame {
    private var released = false

    override fun emit(value: Any?) {
        check(!released) { "Flow collector is released: the flow emitted after its collection ended" }
        collector.emit(value)
    }

    override fun release() {
        released = true
    }
}

/** The frame of one collection: resuming it goes on with the collection and then with continuation. */
class CollectContinuation(private val wrapper: MultiKindWrapper, private val continuation: Continuation<Any?>) : Continuation<Any?> {
    @JvmField var label = 0
    @JvmField var result: Any? = null
    lateinit var collector: CollectorFrame

    override val context: CoroutineContext get() = continuation.context

    override fun resumeWith(result: Result<Any?>) {
        this.result = result
        label = label or Int.MIN_VALUE
        val outcome = try {
            wrapper.collect(collector as ValueCollector, this)
        } catch (failure: Throwable) {
            return continuation.resumeWith(Result.failure(failure))
        }
        if (outcome !== COROUTINE_SUSPENDED) continuation.resumeWith(Result.success(outcome))
    }
}
