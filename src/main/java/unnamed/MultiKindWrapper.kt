/*
 * MultiKindWrapper bundles unrelated jobs: node sets, popup placement, install logging, flow
 * collection, config and icon zip import and export, package installs, pointer tracking,
 * subscription tracking, canvas transforms and prefetch scheduling. The constructor used decides
 * `kind` and the object kept in `value`. Each method casts `value` to the type it needs, so
 * calling a method on an instance built for another job fails with ClassCastException. `value` is
 * replaced after construction only by runWithSubscriptions, when it promotes a single-channel
 * manager to a multi-channel one. No method checks `kind` except toString, which tests it for 9.
 */
package unnamed

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Region
import android.os.Build
import android.os.Handler
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.Magnifier
import androidx.profileinstaller.ProfileInstallReceiver
import dev.pwagen.config.PwaConfig
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReadWriteLock
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.serialization.builtins.ListSerializer

class MultiKindWrapper : MetadataLoader, ValueFlow, InstallDiagnostics, SharedContract, PopupPositioner {
    /**
     * Fixed at construction. Among the methods, only toString reads it.
     */
    @JvmField
    val kind: Int

    /**
     * What this holds depends on the constructor and `kind`. Methods assume its type without
     * checking.
     */
    @JvmField
    var value: Any? = null

    /**
     * Builds a default `value` for kinds 9, 10, 17, 18, 22 and 26; every other kind gets a
     * DefaultHolder.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            9 -> this.value = NodeTreeSet(CoreUtils.NODE_COMPARATOR)
            10 -> this.value = ConcurrentHashMap<Any, Any>(16)
            17 -> {
                val store = ValuesStore()
                this.value = store
                // A store that is already disposed is kept as `value` but is neither prepared nor
                // marked entered.
                if (!store.disposed) {
                    if (store.entered) {
                        error("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }
                    store.prepare()
                    store.entered = true
                }
            }
            18 -> {
                this.value = CopyOnWriteArrayList<Any?>()
            }
            22 -> this.value = LongSparseMap()
            26 -> this.value = Region()
            else -> this.value = DefaultHolder()
        }
    }

    /**
     * Stores the given value unchecked, so any later cast to the wrong type fails in the method
     * that makes it.
     */
    constructor(kind: Int, value: Any?) {
        this.kind = kind
        this.value = value
    }

    /**
     * The flag is ignored and `value` stays null, which runWithSubscriptions rejects with an
     * error.
     */
    constructor(kind: Int, z: Boolean) {
        this.kind = kind
    }

    /**
     * Keeps the application context, not the context passed in.
     */
    constructor(context: Context) {
        this.kind = 13
        this.value = context.applicationContext
    }

    /**
     * Copies the given longs into a GrowableLongArray; null gives a list made with its no-argument
     * constructor.
     */
    constructor(values: LongArray?) {
        this.kind = 28
        val list: GrowableLongArray
        if (values != null) {
            val copyOf = Arrays.copyOf(values, values.size)
            list = GrowableLongArray(copyOf.size)
            val start = list.size
            if (start < 0) {
                throw IndexOutOfBoundsException("")
            }
            // An empty input skips the insert, so the list keeps the size it was built with.
            if (copyOf.size != 0) {
                val length = copyOf.size + start
                var content = list.content
                // Grows the backing array to the larger of the needed length and 1.5 times its old
                // length. With 4 slots and a needed length of 5, it grows to 6.
                if (content.size < length) {
                    content = Arrays.copyOf(content, Math.max(length, content.size * 3 / 2))
                    list.content = content
                }
                val currentSize = list.size
                // Moves any elements at or after the insert point right by the inserted count, so
                // nothing is overwritten.
                if (start != currentSize) {
                    content.copyInto(content, copyOf.size + start, start, currentSize)
                }
                copyOf.copyInto(content, start, 0, copyOf.size)
                list.size += copyOf.size
            }
        } else {
            list = GrowableLongArray()
        }
        this.value = list
    }

    /**
     * Builds one segment per gap between consecutive weights, so 4 weights give 3 segments.
     * `points` must have at least that many entries and `latitudes` one more, or indexing fails.
     */
    constructor(points: IntArray, weights: FloatArray, latitudes: Array<FloatArray>) {
        this.kind = 2
        val count = weights.size - 1
        val arcs = arrayOfNulls<Array<CurveArc?>>(count)
        // Mode 3 alternates between 1 and 2 on each use.
        var toggle = 1
        var mode = 1
        // A point code other than 0 to 5 keeps the mode from the previous index.
        for (index in 0 until count) {
            when (points[index]) {
                // Code 0 gives mode 3 without touching the toggle, so a later code 3 still flips
                // from the last 1 or 2.
                0 -> mode = 3
                1 -> {
                    toggle = 1
                    mode = toggle
                }
                2 -> {
                    toggle = 2
                    mode = toggle
                }
                // Tracing points [3, 3, 1, 3] from toggle 1 gives modes 2, 1, 1, 2.
                3 -> {
                    toggle = if (toggle != 1) 1 else 2
                    mode = toggle
                }
                4 -> mode = 4
                5 -> mode = 5
            }
            val startValues = latitudes[index]
            val endValues = latitudes[index + 1]
            val startWeight = weights[index]
            val endWeight = weights[index + 1]
            // Each arc takes one pair of values: 6 values give 3 arcs, and an unpaired last value
            // makes none.
            val length = startValues.size / 2
            val segment = arrayOfNulls<CurveArc>(length)
            for (pair in 0 until length) {
                val offset = pair * 2
                // Each arc joins pair `pair` of the start values to the same pair of the end
                // values, so `endValues` needs at least as many values as `startValues`.
                segment[pair] = CurveArc(mode, startWeight, endWeight, startValues[offset], startValues[offset + 1], endValues[offset], endValues[offset + 1])
            }
            arcs[index] = segment
        }
        this.value = arcs
    }

    /**
     * Wraps the view in a SharedHolder built with it; kind 29.
     */
    constructor(view: View) {
        this.kind = 29
        this.value = SharedHolder(view, 28)
    }

    /**
     * Each call builds its own pool with no core threads and at most one worker. Because core
     * timeout is allowed, that worker ends after 15 idle seconds. Extra tasks wait in the
     * unbounded deque. The pool itself is handed to the task.
     */
    override fun load(listener: LoadCallback) {
        val workQueue = LinkedBlockingDeque<Runnable>()
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer")
        val timeUnit = TimeUnit.SECONDS
        val threadPool = ThreadPoolExecutor(0, 1, 15L, timeUnit, workQueue, threadFactory)
        threadPool.allowCoreThreadTimeOut(true)
        threadPool.execute(LoaderTask(this, listener, threadPool, 1))
    }

    /**
     * Hand-written suspend state machine. Label 0 wraps the collector and runs the FlowBlock in
     * `value`. Label 1 is the resume after that block suspended. Every path that reaches the end
     * releases the active collector before returning Unit. A throw on either path also releases it
     * before rethrowing.
     */
    override fun collect(collector: ValueCollector, continuation: Continuation<Any?>): Any? {
        val frame: CollectContinuation
        // A set sign bit marks a frame of this function that is being resumed. The bit is cleared
        // and the frame reused; any other continuation gets a new frame wrapping it.
        if (continuation is CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = CollectContinuation(this, continuation)
        }
        val result = frame.result
        val activeCollector: CollectorFrame
        if (frame.label != 0) {
            if (frame.label != 1) {
                // Only labels 0 and 1 exist, so any other label means the frame was resumed out of
                // order.
                error("call to 'resume' before 'invoke' with coroutine")
            }
            activeCollector = frame.collector
            try {
                // A failed result from the suspended block is rethrown here, after the collector
                // is released.
                ResultUtils.throwOnFailure(result)
            } catch (e: Throwable) {
                activeCollector.release()
                throw e
            }
        } else {
            ResultUtils.throwOnFailure(result)
            val checked = CheckedCollector(collector, frame.context)
            val outcome = try {
                // The collector and label are stored before the call, so a suspension later
                // resumes into the label 1 branch with the same collector.
                frame.collector = checked
                frame.label = 1
                (value as FlowBlock).run(checked, frame)
            } catch (e: Throwable) {
                checked.release()
                throw e
            }
            // When suspended, the collector stays held in the frame and is released only on
            // resume.
            if (outcome === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            activeCollector = checked
        }
        activeCollector.release()
        return Unit
    }

    /**
     * Offsets and sizes are packed with x in the high 32 bits and y in the low 32. The horizontal
     * position depends on the layout direction; the vertical one always passes true. With anchor
     * left 100 and offset x 10, the x input is 110.
     */
    override fun calculatePosition(anchorBounds: IntBounds, windowSize: Long, layoutDirection: LayoutDir, popupSize: Long): Long {
        val offset = ((value as ValueProvider).get() as IntOffsetBox).packed
        val x = ComposeUtils.alignedPosition(
            anchorBounds.left + (offset shr 32).toInt(),
            (popupSize shr 32).toInt(),
            (windowSize shr 32).toInt(),
            layoutDirection == LayoutDir.Ltr
        )
        // The y value is masked before the OR, so a negative y cannot sign-extend into the x half.
        return (ComposeUtils.alignedPosition(
            anchorBounds.top + (offset and 0xffffffffL).toInt(),
            (popupSize and 0xffffffffL).toInt(),
            (windowSize and 0xffffffffL).toInt(),
            true
        ).toLong() and 0xffffffffL) or (x.toLong() shl 32)
    }

    /**
     * Precondition: the node must be attached, or this throws IllegalStateException before
     * touching the set.
     */
    fun addNode(node: LayoutNodeRef) {
        if (!node.isAttached()) {
            error("DepthSortedSet.add called on an unattached node")
        }
        (value as NodeTreeSet).add(node)
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes 6, 7 and 8 are logged as errors with `data` as the cause, so `data` must then be a
     * Throwable or null. Other codes, including unmapped ones that log an empty string, are logged
     * at debug level. Every code is then passed on to the receiver.
     */
    override fun onResultReceived(code: Int, data: Any?) {
        val str = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", str)
        } else {
            Log.e("ProfileInstaller", str, data as Throwable?)
        }
        (value as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Its only effect is the cast, which throws when `value` is null or not a RetainedObject.
     */
    fun requireRetained() {
        (value as RetainedObject).javaClass
    }

    /**
     * Writes config.json with the selected configs, then one icons/<id>.png entry per stored icon
     * whose id was selected. A null `ids` selects every config. With ids {"a"} and stored configs
     * a and b, only config a and icon a are written.
     */
    @Throws(IOException::class)
    fun writeProfileZip(outputStream: OutputStream, ids: Set<*>?) {
        val repository = value as SharedHolder
        val configs = repository.loadConfigs()
        val selected = ArrayList<PwaConfig>()
        for (config in configs) {
            if (ids != null && !ids.contains(config.id)) {
                continue
            }
            selected.add(config)
        }
        // Closing the zip stream on either path also closes the caller's stream.
        val zipOutputStream = ZipOutputStream(outputStream)
        try {
            zipOutputStream.putNextEntry(ZipEntry("config.json"))
            val bytes = PwaConfig.json.encodeToString(ListSerializer(PwaConfig.serializer()), selected).toByteArray(Charsets.UTF_8)
            zipOutputStream.write(bytes)
            zipOutputStream.closeEntry()
            val selectedIds = ArrayList<String>(selected.size)
            for (config in selected) {
                selectedIds.add(config.id)
            }
            val idSet = selectedIds.toSet()
            // Icons with no matching selected config are left out.
            for (entry in repository.loadIcons().entries) {
                val key = entry.key
                val iconBytes = entry.value
                if (idSet.contains(key)) {
                    zipOutputStream.putNextEntry(ZipEntry("icons/" + key + ".png"))
                    zipOutputStream.write(iconBytes)
                    zipOutputStream.closeEntry()
                }
            }
        } catch (e: Throwable) {
            // On failure the zip stream is closed with the original error attached, then that
            // error is rethrown.
            try {
                throw e
            } finally {
                StreamUtils.closeFinally(zipOutputStream, e)
            }
        }
        zipOutputStream.close()
    }

    /**
     * Returns a state that is already true when the loader's state is 1. Otherwise it returns a
     * false mutable state, and the callback built from it and this wrapper is either queued or
     * dispatched.
     */
    fun awaitInitialization(): ReadableState {
        val loader = EmojiLoader.get()
        if (loader.currentLoadState() == 1) {
            return FixedState(true)
        }
        val state = ComposeUtils.mutableState(false)
        val callback = LoadStateCallback(state, this)
        (loader.lock as ReadWriteLock).writeLock().lock()
        try {
            // States 1 and 2 are final here, so the callback is posted to the main handler at once
            // with that state instead of waiting in the list.
            if (loader.loadState != 1 && loader.loadState != 2) {
                loader.callbacks.add(callback)
            } else {
                val handler: Handler = loader.mainHandler
                val loadState = loader.loadState
                val callbacks = Arrays.asList(callback)
                handler.post(CallbackDispatch(callbacks, loadState, null))
            }
        } finally {
            (loader.lock as ReadWriteLock).writeLock().unlock()
        }
        return state
    }

    /**
     * Packs width into the high 32 bits and height into the low 32, the same layout the other
     * packed values here use.
     */
    fun getSize(): Long {
        val magnifier = value as Magnifier
        return (magnifier.width.toLong() shl 32) or (magnifier.height.toLong() and 0xffffffffL)
    }

    /**
     * Reads every entry. config.json is decoded as the config list, and each icons/<id>.png
     * becomes an icon keyed by <id>; other entries are skipped. A later config.json replaces an
     * earlier one. Imported configs replace stored ones with the same id and are saved after the
     * kept ones. Stored a, b plus imported b', c saves a, b', c. Every icon read is saved, whether
     * or not its id is among the configs. Returns the imported configs.
     */
    @Throws(IOException::class)
    fun readProfileZip(inputStream: InputStream): List<*> {
        val repository = value as SharedHolder
        val icons = LinkedHashMap<String, ByteArray>()
        val zipInputStream = ZipInputStream(inputStream)
        var configs: List<PwaConfig> = emptyList()
        try {
            while (true) {
                val nextEntry = zipInputStream.nextEntry ?: break
                if (nextEntry.name == "config.json") {
                    configs = PwaConfig.json.decodeFromString(ListSerializer(PwaConfig.serializer()), String(zipInputStream.readBytes(), Charsets.UTF_8))
                } else if (nextEntry.name.startsWith("icons/") && nextEntry.name.endsWith(".png")) {
                    // "icons/x.png" yields "x"; a nested name such as "icons/d/x.png" yields
                    // "d/x".
                    var iconId = nextEntry.name.removePrefix("icons/")
                    if (iconId.endsWith(".png")) {
                        iconId = iconId.substring(0, iconId.length - 4)
                    }
                    icons.put(iconId, zipInputStream.readBytes())
                }
                zipInputStream.closeEntry()
            }
        } catch (th: Throwable) {
            try {
                throw th
            } finally {
                StreamUtils.closeFinally(zipInputStream, th)
            }
        }
        // Without a config.json the import list stays empty, so the stored configs are saved back
        // unchanged.
        zipInputStream.close()
        val importedIds = ArrayList<String>(configs.size)
        for (config in configs) {
            importedIds.add(config.id)
        }
        val set = importedIds.toSet()
        val kept = ArrayList<PwaConfig>()
        for (config in repository.loadConfigs()) {
            if (!set.contains(config.id)) {
                kept.add(config)
            }
        }
        repository.saveConfigs(kept + configs)
        for (entry in icons.entries) {
            repository.saveIcon(entry.key, entry.value)
        }
        return configs
    }

    /**
     * Shrinks the current size by the insets and then shifts the origin by left and top. With size
     * 100x50 and insets 10, 5, 10, 5, the new size is 80x40 and the shift is (10, 5).
     */
    fun updateSize(left: Float, top: Float, right: Float, bottom: Float) {
        val context = value as CanvasContext
        val transform = context.transform()
        val width = Float.fromBits((context.packedSize() shr 32).toInt()) - (right + left)
        val height = Float.fromBits((context.packedSize() and 0xffffffffL).toInt()) - (bottom + top)
        val packed = (height.toRawBits().toLong() and 0xffffffffL) or (width.toRawBits().toLong() shl 32)
        // Negative or NaN results fail this test, and the throw happens before the size or
        // transform is changed.
        if (!(Float.fromBits((packed shr 32).toInt()) >= 0.0f)
            || !(Float.fromBits((packed and 0xffffffffL).toInt()) >= 0.0f)
        ) {
            throw IllegalArgumentException("Width and height must be greater than or equal to zero")
        }
        context.applySize(packed)
        transform.translate(left, top)
    }

    /**
     * Stages the file into a full-install session for `targetPackageId` and commits it. The
     * outcome arrives later as a broadcast to the receiver built from `callback`. `value` must be
     * an Application.
     */
    @Throws(IOException::class)
    fun installPackage(file: File, targetPackageId: String, callback: InstallCallback) {
        val application = value as Application
        val packageInstaller = application.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(targetPackageId)
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            InstallerCompat.configureSessionParams(params)
        }
        val receiver = InstallResultReceiver(callback)
        // The receiver is registered before the session is made, so a result broadcast cannot
        // arrive before anyone listens for it.
        val intentFilter = IntentFilter("dev.pwagen.app.INSTALL_RESULT." + targetPackageId)
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, registerReceiver needs an export flag; this one keeps the receiver
            // private to the app.
            application.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(receiver, intentFilter)
        }
        // A session that fails to be made, written or committed sends no result broadcast, so the
        // receiver is unregistered here.
        try {
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            try {
                // The whole file is written as one entry named after the target package, starting
                // at offset 0.
                val outputStream = session.openWrite(targetPackageId, 0L, file.length())
                try {
                    val fileInputStream = FileInputStream(file)
                    try {
                        fileInputStream.copyTo(outputStream)
                    } catch (e: Throwable) {
                        try {
                            throw e
                        } finally {
                            StreamUtils.closeFinally(fileInputStream, e)
                        }
                    }
                    fileInputStream.close()
                    // Flushes the written bytes to storage before the stream is closed and the
                    // session committed.
                    session.fsync(outputStream)
                } catch (e: Throwable) {
                    try {
                        throw e
                    } finally {
                        StreamUtils.closeFinally(outputStream, e)
                    }
                }
                outputStream.close()
                // The session id is used as the request code, so each session gets its own
                // PendingIntent. The package is set so the broadcast reaches only this app. The
                // intent is mutable so the installer can add its result extras.
                val intentSender: IntentSender = PendingIntent.getBroadcast(
                    application,
                    sessionId,
                    Intent("dev.pwagen.app.INSTALL_RESULT." + targetPackageId).setPackage(application.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                ).intentSender
                session.commit(intentSender)
            } catch (e: Throwable) {
                try {
                    throw e
                } finally {
                    StreamUtils.closeFinally(session, e)
                }
            }
            session.close()
        } catch (e: Throwable) {
            application.unregisterReceiver(receiver)
            throw e
        }
    }

    fun notifyVisibilityChanged(view: View, virtualId: Int, virtual: Boolean) {
        (value as AutofillManager).notifyViewVisibilityChanged(view, virtualId, virtual)
    }

    /**
     * Builds one change per pointer in the column, pairing its current data with what was stored
     * for the same id. With no stored entry, the previous time and position equal the current ones
     * and previous-down is false. Example: pointer 5 down at 100 and then up at 116 gives a change
     * with previous time 100 and previous-down true; the entry is then removed.
     */
    fun remapEntries(column: SharedHolder, entries: PositionConverter): SharedHolder {
        val previous = value as LongSparseMap
        val pointers = column.items as ArrayList<*>
        val changes = LongSparseMap(pointers.size)
        val size = pointers.size
        for (i in 0 until size) {
            val data = pointers[i] as PointerInputData
            val columnId = data.id
            // A slot holding the DELETED marker counts as no entry.
            val index = SparseArrays.binarySearch(previous.keys, previous.size, columnId)
            var found: Any? = null
            if (index >= 0) {
                found = previous.values[index]
                if (found === SparseArrays.DELETED) {
                    found = null
                }
            }
            val old = found as PreviousPointer?
            val uptime: Long
            val position: Long
            val down: Boolean
            if (old == null) {
                uptime = data.uptime
                position = data.position
                down = false
            } else {
                uptime = old.uptime
                down = old.down
                // The stored screen position is converted to local coordinates, so moves of the
                // layout between events are taken into account.
                position = entries.screenToLocal(old.positionOnScreen)
            }
            val id = data.id
            changes.put(
                id,
                PointerChange(id, data.uptime, data.position, data.down, data.pressure, uptime, position, down, data.type, data.historical, data.scrollDelta, data.originalPosition, data.buttons, data.metaState)
            )
            val isDown = data.down
            // Only pointers that are down are remembered, so the next event after a release sees
            // no previous state.
            if (isDown) {
                previous.put(columnId, PreviousPointer(data.uptime, data.positionOnScreen, isDown))
            } else {
                previous.remove(columnId)
            }
        }
        return SharedHolder(changes, column)
    }

    /**
     * Precondition: the node must be attached. Returns the set's own result for the removal.
     */
    fun removeNode(node: LayoutNodeRef): Boolean {
        if (!node.isAttached()) {
            error("DepthSortedSet.remove called on an unattached node")
        }
        return (value as NodeTreeSet).remove(node)
    }

    /**
     * Moves to the pivot, rotates, and moves back, so the rotation turns about the pivot rather
     * than the origin. The pivot is two floats packed as bits, x high and y low.
     */
    fun applyRotation(degrees: Float, rotationPoint: Long) {
        val transform = (value as CanvasContext).transform()
        val x = (rotationPoint shr 32).toInt()
        val y = (rotationPoint and 0xffffffffL).toInt()
        transform.translate(Float.fromBits(x), Float.fromBits(y))
        transform.rotate(degrees)
        transform.translate(-Float.fromBits(x), -Float.fromBits(y))
    }

    /**
     * Runs `block` in a nested snapshot whose reads are observed for `channelId`, with tracking
     * begun before and ended after. A single-channel manager that already watches another channel
     * is first promoted to a multi-channel manager.
     */
    fun runWithSubscriptions(channelId: ObservedChannel, block: ValueProvider): Any? {
        if (value == null) {
            error("Called runAndWatch on a manager that has been disposed of")
        }
        val manager = value as SubscriptionManager
        if (manager is SingleChannelManager) {
            val current = manager.channel
            // No promotion happens when there is no channel yet or when it is the same channel.
            if (current != null && !current.equals(channelId)) {
                val promoted = MultiChannelManager()
                val channel = manager.channel
                if (channel == null) {
                    error("promote must only be called when a manager is managing subscriptions for one channel and needs to start managing them for a second")
                }
                val scopes = manager.extraScopes
                val subscriptions = promoted.subscriptions
                // Without extra scopes, the manager's single scope is the only subscription
                // carried over to the old channel.
                if (scopes == null) {
                    subscriptions.add(Subscription(manager.scope, channel))
                } else {
                    // Walk the occupied slots recorded in the set's metadata words.
                    val elements = scopes.elements
                    val metadata = scopes.metadata
                    val lastIndex = metadata.size - 2
                    if (lastIndex >= 0) {
                        var i = 0
                        while (true) {
                            var word = metadata[i]
                            // A word that fails this test is skipped without scanning its bytes.
                            if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // Gives 8 for every word before the last and 7 for the last. For i
                                // equal to lastIndex, the inverted zero shifts to 1.
                                val count = 8 - ((i - lastIndex).inv() ushr 31)
                                for (j in 0 until count) {
                                    // A low byte under 128 marks a filled slot; slot j of word i
                                    // is element i * 8 + j. Shifting by 8 brings the next slot's
                                    // byte down.
                                    if ((word and 0xffL) < 128L) {
                                        val scope = elements[(i shl 3) + j]
                                        subscriptions.add(Subscription(scope, channel))
                                    }
                                    word = word shr 8
                                }
                                // Only the last word scans fewer than 8 slots, so this ends the
                                // scan there.
                                if (count != 8) {
                                    break
                                }
                            }
                            if (i == lastIndex) {
                                break
                            }
                            i++
                        }
                    }
                }
                // The new manager is activated before the old one is disposed, and only then does
                // it become `value`.
                promoted.activate()
                manager.dispose()
                this.value = promoted
            }
        }
        val activeManager = value as SubscriptionManager
        val observer = activeManager.readObserverFor(channelId)
        val snapshot = SnapshotRoot.current().takeNested(observer)
        activeManager.beginTracking(channelId)
        val result = try {
            // The previous snapshot is restored in the inner finally and the nested one disposed
            // in the outer, so both happen even if `block` throws.
            val previous = snapshot.makeCurrent()
            try {
                block.get()
            } finally {
                StateSnapshot.restoreCurrent(previous)
            }
        } finally {
            snapshot.dispose()
        }
        activeManager.endTracking()
        return result
    }

    /**
     * Same pivot pattern as applyRotation: the scale is applied about the given point.
     */
    fun applyScale(scaleX: Float, scaleY: Float, scalePoint: Long) {
        val transform = (value as CanvasContext).transform()
        val x = (scalePoint shr 32).toInt()
        val y = (scalePoint and 0xffffffffL).toInt()
        transform.translate(Float.fromBits(x), Float.fromBits(y))
        transform.scale(scaleX, scaleY)
        transform.translate(-Float.fromBits(x), -Float.fromBits(y))
    }

    /**
     * Only kind 9 uses the set's own text; every other kind uses the default.
     */
    override fun toString(): String {
        return when (kind) {
            9 -> (value as NodeTreeSet).toString()
            else -> super.toString()
        }
    }

    /**
     * Copies the bounds into the Region held for kind 26.
     */
    fun setRegion(bounds: IntBounds) {
        (value as Region).set(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    /**
     * Forwards the offset to translate on the current transform.
     */
    fun moveTo(x: Float, y: Float) {
        (value as CanvasContext).transform().translate(x, y)
    }

    companion object {
        /**
         * Reads the layout info, then schedules a prefetch of `index`. Returns the request, or
         * EmptyPrefetchHandles.NONE when there is no executor.
         */
        @JvmStatic
        fun schedulePrefetch(wrapper: MultiKindWrapper, index: Int): PrefetchHandle {
            val state = wrapper.value as PrefetchState
            val snapshot = SnapshotScope.currentSnapshot()
            val observer = snapshot?.readObserver()
            val previous = SnapshotScope.enterSnapshot(snapshot)
            val layoutInfo = try {
                state.layoutInfoState.getValue() as LazyLayoutInfo
            } finally {
                // In finally, so the earlier snapshot state is restored even if the read throws.
                SnapshotScope.exitSnapshot(snapshot, previous, observer)
            }
            val handleProvider = state.handleProvider
            val constraints = layoutInfo.childConstraints
            val urgent = state.isUrgent
            val itemProvider = PrefetchItemProvider(index, layoutInfo)
            val executor = handleProvider.executor
            if (executor != null) {
                val canvasContext = handleProvider.canvasContext
                val scheduler = executor.scheduler
                val isViewScheduler = scheduler is ViewPrefetchScheduler
                val request = PrefetchRequestHandle(executor, index, canvasContext, itemProvider)
                request.constraints = BoxedConstraints(constraints)
                if (isViewScheduler) {
                    if (urgent) {
                        val viewScheduler = scheduler as ViewPrefetchScheduler
                        // Urgent requests get priority 1 and others priority 0.
                        viewScheduler.requests.add(PrioritizedRequest(1, request))
                        // The scheduler is posted to its host only while its posted flag is false,
                        // and the flag is set here. Further requests in that window just join the
                        // list.
                        if (!viewScheduler.posted) {
                            viewScheduler.posted = true
                            viewScheduler.host.post(viewScheduler)
                        }
                    } else {
                        val viewScheduler = scheduler as ViewPrefetchScheduler
                        viewScheduler.requests.add(PrioritizedRequest(0, request))
                        if (!viewScheduler.posted) {
                            viewScheduler.posted = true
                            viewScheduler.host.post(viewScheduler)
                        }
                    }
                } else {
                    // Other schedulers get the request directly, without a priority.
                    scheduler.schedule(request)
                }
                Trace.setCounter("compose:lazy:schedule_prefetch:index", index.toLong())
                return request
            }
            return EmptyPrefetchHandles.NONE
        }
    }
}
