/*
 * Exercises the MultiKindWrapper constructors, each of which yields a different kind of object: a
 * popup position calculator, a node set ordered by depth, a flow collector, a pointer record map,
 * a state-subscription manager, curve arcs and a growable long array. Coordinates travel as packed
 * Longs built by pack. The coroutine tests call collect directly with a hand-made caller
 * continuation, so each suspension and resumption can be checked step by step. Within each test,
 * the pointer checks send successive events to the same tracker, and each check depends on the
 * records left by the events before it.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Puts x in the high 32 bits and y in the low 32, masking y so a negative value does not
 * sign-extend over x; pack(5, -3) is 0x00000005_FFFFFFFD.
 */
fun pack(x: Int, y: Int) = (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)
/**
 * Packs the raw IEEE bit patterns, so the float pair can be recovered exactly with Float.fromBits.
 */
fun pack(x: Float, y: Float) = pack(x.toRawBits(), y.toRawBits())

class LogicJobsTest {
    // Receives every value the collectors under test emit, in order.
    private val heard = ArrayList<Any?>()
    private var outcome: Result<Any?>? = null
    // Stands in for the coroutine that called collect and records whatever result it is resumed
    // with in outcome.
    private val caller = Continuation<Any?>(EmptyCoroutineContext) { outcome = it }
    // Distinct instances give runWithSubscriptions separate channels to tell apart.
    private class Channel : ObservedChannel
    private class Node(override val depth: Int, private val attached: Boolean = true) : LayoutNodeRef {
        override fun isAttached() = attached
        override fun toString() = "Node($depth)"
    }

    @Test
    fun popupXFollowsTheLayoutDirectionAndStaysInTheWindow() {
        val popup = MultiKindWrapper(0, ValueProvider { IntOffsetBox(pack(5, -3)) })
        val window = pack(400, 300)
        // Left to right, x is the anchor's left edge plus the offset's 5 and y is its top plus -3:
        // 100 + 5 = 105 and 20 - 3 = 17.
        assertEquals(pack(105, 17), popup.calculatePosition(IntBounds(100, 20, 200, 60), window, LayoutDir.Ltr, pack(50, 40)))
        assertEquals(pack(55, 17), popup.calculatePosition(IntBounds(100, 20, 200, 60), window, LayoutDir.Rtl, pack(50, 40)))
        // Unclamped this would be (385, 287), past the 400 by 300 window, so the result is the
        // window size minus the 50 by 40 popup.
        assertEquals(pack(350, 260), popup.calculatePosition(IntBounds(380, 290, 400, 300), window, LayoutDir.Ltr, pack(50, 40)))
    }

    @Test
    fun nodesComeOutShallowestFirstAndOnlyAttachedOnesEnter() {
        val set = MultiKindWrapper(9)
        val shallow = Node(1)
        for (node in listOf(Node(3), shallow, Node(2), Node(1))) set.addNode(node)
        // Both depth-1 nodes stay, since they are distinct objects, and the order is by depth, not
        // by insertion.
        assertEquals("[Node(1), Node(1), Node(2), Node(3)]", set.toString())
        assertEquals(true, set.removeNode(shallow))
        assertEquals(false, set.removeNode(shallow))
        val error = assertThrows(IllegalStateException::class.java) { set.addNode(Node(4, attached = false)) }
        assertEquals("DepthSortedSet.add called on an unattached node", error.message)
    }

    @Test
    fun collectHandsEveryValueOnAndReleasesTheCollector() {
        var kept: ValueCollector? = null
        val flow = MultiKindWrapper(0, FlowBlock { collector, _ -> kept = collector; (1..3).forEach(collector::emit) })
        // A block that finishes without suspending makes collect return Unit straight away.
        assertSame(Unit, flow.collect({ heard.add(it) }, caller))
        assertEquals(listOf(1, 2, 3), heard)
        // Once collect has returned, the collector refuses further values.
        assertThrows(IllegalStateException::class.java) { kept!!.emit(4) }
        val failing = MultiKindWrapper(0, FlowBlock { _, _ -> throw ArithmeticException() })
        assertThrows(ArithmeticException::class.java) { failing.collect({ heard.add(it) }, caller) }
    }

    @Test
    fun aSuspendedCollectionEndsWhenItsFrameResumes() {
        var frame: Continuation<Any?>? = null
        var collector: ValueCollector? = null
        val flow = MultiKindWrapper(0, FlowBlock { c, f -> collector = c; frame = f; COROUTINE_SUSPENDED })
        // The block's COROUTINE_SUSPENDED passes through collect, while the collector stays usable
        // until the frame resumes.
        assertSame(COROUTINE_SUSPENDED, flow.collect({ heard.add(it) }, caller))
        collector!!.emit("late")
        frame!!.resumeWith(Result.success(null))
        // The caller receives Unit, not the null the frame was resumed with.
        assertEquals(listOf(Result.success<Any?>(Unit), listOf("late")), listOf(outcome, heard))
        assertThrows(IllegalStateException::class.java) { collector.emit("after") }
        flow.collect({ heard.add(it) }, caller)
        frame.resumeWith(Result.failure(ArithmeticException()))
        assertEquals(ArithmeticException::class, outcome!!.exceptionOrNull()!!::class)
        (frame as CollectContinuation).label = 2 or Int.MIN_VALUE
        // Handing the frame back as the caller, with its label set as on the line above, makes
        // collect throw this message instead of running the block.
        val error = assertThrows(IllegalStateException::class.java) { flow.collect({ heard.add(it) }, frame!!) }
        assertEquals("call to 'resume' before 'invoke' with coroutine", error.message)
    }

    private val pointers = MultiKindWrapper(22)
    // Unpacks the float pair and shifts it by (-100, -200), so the screen position (x + 100, x +
    // 200) built by send lands on (x, x).
    private val toLocal = PositionConverter { p -> pack(Float.fromBits((p shr 32).toInt()) - 100, Float.fromBits(p.toInt()) - 200) }

    private fun send(vararg at: Triple<Long, Float, Boolean>): LongSparseMap {
        // Each triple gives a pointer id, an x used for both the uptime and the position, and the
        // down flag.
        val items = at.map { (id, x, down) -> PointerInputData(id, x.toLong(), pack(x, x), pack(x + 100, x + 200), down, 1f, 1, emptyList(), 0, 0, 0, 0) }
        return pointers.remapEntries(SharedHolder(ArrayList(items), null), toLocal).items as LongSparseMap
    }

    // Finds the pointer's record by binary search over the live part of keys and returns what it
    // remembers of the previous event.
    private fun LongSparseMap.previous(id: Long) = (values[SparseArrays.binarySearch(keys, size, id)] as PointerChange)
        .let { Triple(it.previousUptime, it.previousPosition, it.previousDown) }

    @Test
    fun aPointerIsTrackedFromDownToUpBesideAnother() {
        // A new pointer reports its own uptime and position as previous, with previous down false.
        assertEquals(Triple(10L, pack(10f, 10f), false), send(Triple(1, 10f, true)).previous(1))
        assertEquals(Triple(10L, pack(10f, 10f), true), send(Triple(1, 15f, true)).previous(1))
        val both = send(Triple(1, 20f, false), Triple(2, 50f, true))
        assertEquals(listOf(Triple(15L, pack(15f, 15f), true), Triple(50L, pack(50f, 50f), false)), listOf(both.previous(1), both.previous(2)))
        // Pointer 1 went up in the last event, so pressing it again counts as a new pointer.
        assertEquals(Triple(30L, pack(30f, 30f), false), send(Triple(1, 30f, true)).previous(1))
    }

    @Test
    fun pointerRecordsGrowAndReuseDeletedSlots() {
        val records = pointers.value as LongSparseMap
        for (id in 0L until 40L) send(Triple(id, 0f, true))
        for (id in 0L until 40L step 2) send(Triple(id, 0f, false))
        // Lifting a pointer marks its slot DELETED rather than removing it.
        assertSame(SparseArrays.DELETED, records.values[SparseArrays.binarySearch(records.keys, records.size, 4)])
        send(Triple(2, 0f, true))
        // Pointer 2 takes back its deleted slot, so size stays at 40.
        assertEquals(40, records.size)
        for (id in 100L until 130L) send(Triple(id, 0f, true))
        // Growing for 30 more ids drops the deleted slots: 20 odd ids, 2 and 100 to 129 leave 51
        // keys.
        assertEquals(((1L until 40L step 2) + 2L + (100L until 130L)).sorted(), records.keys.take(records.size))
    }

    @Test
    fun aSecondChannelPromotesEveryStateReadSoFar() {
        val (a, b) = Channel() to Channel()
        val states = List(11) { ComposeUtils.mutableState(it) }
        val watcher = MultiKindWrapper(0, SingleChannelManager())
        // The block's result comes back unchanged: 0 + 1 + ... + 9 = 45.
        assertEquals(45, watcher.runWithSubscriptions(a) { states.take(10).sumOf { it.getValue() as Int } })
        assertThrows(ArithmeticException::class.java) { watcher.runWithSubscriptions(a) { throw ArithmeticException() } }
        // A throwing block leaves no snapshot current.
        assertEquals(null, SnapshotScope.currentSnapshot())
        watcher.runWithSubscriptions(b) { states[10].getValue() }
        val subscriptions = (watcher.value as MultiChannelManager).subscriptions
        assertEquals(states.take(10).toSet(), subscriptions.take(10).map { it.scope }.toSet())
        // Reads made under a are kept, in order, ahead of the read made under b.
        assertEquals(List(10) { a } + b, subscriptions.map { it.channel })
        assertEquals(states[10], subscriptions[10].scope)
        val error = assertThrows(IllegalStateException::class.java) { MultiKindWrapper(0, false).runWithSubscriptions(a) { null } }
        assertEquals("Called runAndWatch on a manager that has been disposed of", error.message)
    }

    @Test
    fun oneStateReadIsOneSubscription() {
        val state = ComposeUtils.mutableState("x")
        val watcher = MultiKindWrapper(0, SingleChannelManager())
        watcher.runWithSubscriptions(Channel()) { state.getValue() }
        watcher.runWithSubscriptions(Channel()) { null }
        // The second channel read nothing, so it adds no subscription.
        assertEquals(listOf(state), (watcher.value as MultiChannelManager).subscriptions.map { it.scope })
    }

    @Test
    fun arcModesFollowThePointCodesAndTheLongListIsACopy() {
        val latitudes = Array(5) { floatArrayOf(it.toFloat(), 0f, 1f, 1f) }
        @Suppress("UNCHECKED_CAST")
        val arcs = MultiKindWrapper(intArrayOf(1, 3, 3, 0), FloatArray(5) { it * 10f }, latitudes).value as Array<Array<CurveArc>>
        // Four point codes give four arcs, each with two parts.
        assertEquals(listOf(1, 2, 1, 3), arcs.map { it[0].mode })
        assertEquals(listOf(2, 2, 2, 2), arcs.map { it.size })
        // The second arc's weights come from times 10 and 20, and its x values from the first
        // entries of latitudes 1 and 2.
        assertEquals(listOf(10f, 20f, 1f, 2f), arcs[1][0].let { listOf(it.startWeight, it.endWeight, it.x1, it.x2) })
        val values = longArrayOf(1, 2, 3)
        val list = MultiKindWrapper(values).value as GrowableLongArray
        values[0] = 9
        // Changing the source array afterwards leaves the list unchanged.
        assertEquals(listOf(1L, 2L, 3L), list.content.take(list.size))
    }
}
