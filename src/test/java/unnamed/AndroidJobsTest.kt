/*
 * Exercises MultiKindWrapper on Robolectric through the jobs its value picks: a config store with
 * profile zip export and import, APK install sessions, profile-installer result codes, emoji
 * metadata loading, canvas insets and rotation, lazy-layout prefetch, and the values of numbered
 * kinds. Work posted to the main looper runs only when idle() drains it, so tests idle before they
 * check callbacks, broadcasts or posted prefetches. Stores made on the shared view's context read
 * and write the same files, so a fresh wrapper sees what an earlier one saved.
 */
package unnamed

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.Region
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Magnifier
import androidx.profileinstaller.ProfileInstallReceiver
import dev.pwagen.config.PwaConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val view = View(app)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each call makes a new wrapper, and it still sees earlier saves because the store is kept in
     * files of the view's context.
     */
    private fun store() = MultiKindWrapper(view).value as SharedHolder
    /**
     * Saves configs first when they are given, then exports; ids null exports every stored config.
     */
    private fun zipOf(configs: List<PwaConfig>?, ids: Set<String>?) = ByteArrayOutputStream().also {
        if (configs != null) store().saveConfigs(configs)
        MultiKindWrapper(view).writeProfileZip(it, ids)
    }.toByteArray()

    @Test
    fun exportedConfigsAndIconsReplaceStoredOnesOnImport() {
        for (id in listOf("a", "b", "c")) store().saveIcon(id, id.toByteArray())
        val zip = zipOf(listOf(PwaConfig("a", "A"), PwaConfig("b", "B"), PwaConfig("c", "C")), setOf("a", "c"))
        // After the export, the stored configs and icons change so that the import's effect shows:
        // c now differs, a is gone and the icon files are deleted.
        store().saveConfigs(listOf(PwaConfig("b", "B"), PwaConfig("c", "other")))
        app.filesDir.resolve("store28/icons").deleteRecursively()
        assertEquals(listOf(PwaConfig("a", "A"), PwaConfig("c", "C")), MultiKindWrapper(view).readProfileZip(ByteArrayInputStream(zip)))
        // Stored configs that share an id with imported ones give way, and the imported ones
        // follow: b and c("other") plus imported a and c become b, a, c.
        assertEquals(listOf("b", "a", "c"), store().loadConfigs().map { it.id })
        assertEquals(listOf("a", "c"), store().loadIcons().keys.sorted())
        // Reads the first entry of an unfiltered export as the whole stored config list.
        val all = ZipInputStream(zipOf(null, null).inputStream()).use { it.nextEntry; it.readBytes().decodeToString() }
        assertEquals(store().loadConfigs(), PwaConfig.json.decodeFromString(ListSerializer(PwaConfig.serializer()), all))
    }

    @Test
    fun aZipWithoutConfigJsonOnlySavesItsIcons() {
        store().saveConfigs(listOf(PwaConfig("b")))
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("icons/x.png")); z.write(7) } }
        // Without config.json the import returns no configs and keeps the stored ones, yet it
        // still saves the icon entry x.png with its one byte.
        assertEquals(emptyList<Any>(), MultiKindWrapper(view).readProfileZip(ByteArrayInputStream(zip.toByteArray())))
        assertEquals(listOf(PwaConfig("b")), store().loadConfigs())
        assertArrayEquals(byteArrayOf(7), store().loadIcons()["x"])
    }

    /** Plays the system installer: the session's PendingIntent, sent with a status. */
    private fun finishInstall(packageId: String, status: Int, message: String?) {
        // Takes the last session for the package, since each installPackage opens a new one.
        val session = app.packageManager.packageInstaller.allSessions.last { it.appPackageName == packageId }
        val action = Intent("dev.pwagen.app.INSTALL_RESULT.$packageId").setPackage(app.packageName)
        // FLAG_NO_CREATE only finds a PendingIntent that already exists for this session id and
        // action; with none, getBroadcast returns null and send fails.
        PendingIntent.getBroadcast(app, session.sessionId, action, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
        idle()
    }

    @Test
    fun eachInstallHearsItsOwnResultAndAMissingFileFails() {
        val heard = ArrayList<String>()
        for (id in listOf("com.example.one", "com.example.two")) {
            val apk = File(app.cacheDir, "$id.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            MultiKindWrapper(app).installPackage(apk, id) { success, message -> heard.add("$id $success $message") }
        }
        idle()
        // Finishing the installs out of order shows that each result reaches the callback of its
        // own package.
        finishInstall("com.example.two", PackageInstaller.STATUS_FAILURE, "no room")
        finishInstall("com.example.one", PackageInstaller.STATUS_SUCCESS, null)
        assertEquals(listOf("com.example.two false no room", "com.example.one true null"), heard)
        // A missing APK file is expected to fail with IOException at once.
        assertThrows(IOException::class.java) { MultiKindWrapper(app).installPackage(File(app.cacheDir, "none.apk"), "x.y") { _, _ -> } }
    }

    class DiagnosedReceiver(private val code: Int, private val data: Any?) : ProfileInstallReceiver() {
        /**
         * Hands a fixed code and data to a wrapper whose value is this receiver, whatever the
         * intent carries.
         */
        override fun onReceive(context: Context, intent: Intent?) = MultiKindWrapper(0, this).onResultReceived(code, data)
    }

    @Test
    fun profileResultCodesReachTheSenderAndTheLog() {
        val failure = IOException("disk")
        for ((code, data) in listOf(1 to null, 7 to failure, 99 to null)) {
            var resultCode = -1
            val sender = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { resultCode = getResultCode() }
            }
            val receiver = DiagnosedReceiver(code, data)
            app.registerReceiver(receiver, IntentFilter("diagnose"), Context.RECEIVER_NOT_EXPORTED)
            // An ordered broadcast, so sender runs last and reads the result code that the
            // diagnosed receiver set.
            app.sendOrderedBroadcast(Intent("diagnose").setPackage(app.packageName), null, sender, null, 0, null, null)
            idle()
            app.unregisterReceiver(receiver)
            assertEquals(code, resultCode)
        }
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Codes 1 and 7 each log a name and unknown 99 logs an empty message; code 7 is logged as
        // an error with its throwable.
        assertEquals(listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", ""), logs.map { it.msg })
        assertEquals(listOf(Log.ERROR, failure), listOf(logs[1].type, logs[1].throwable))
    }

    private fun loadEnded(loader: EmojiLoader) {
        // Loading runs on another thread, so this polls until loadState leaves 0 or 30 seconds
        // pass; idle() then runs the CallbackDispatch posted to the main looper.
        val deadline = System.currentTimeMillis() + 30_000
        while (loader.currentLoadState() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        idle()
    }

    @Test
    fun emojiMetadataLoadsFromTheAssetsOrFailsWithoutThem() {
        val wrapper = MultiKindWrapper(app)
        val loader = EmojiLoader.start(wrapper)
        val state = wrapper.awaitInitialization()
        // While loading is still under way, the awaited state reads false.
        assertEquals(false, state.getValue())
        loadEnded(loader)
        assertEquals(listOf(1, true, true), listOf(loader.currentLoadState(), 0x1F600 in loader.codePoints!!, state.getValue()))
        // Once loading has succeeded, awaiting gives a FixedState rather than a state that can
        // still change.
        assertEquals(FixedState::class, wrapper.awaitInitialization()::class)

        val noAssets = object : ContextWrapper(app) {
            // The loader opens assets through the application context, so both are redirected here
            // to the system assets, and loading is expected to end in state 2.
            override fun getApplicationContext() = this
            override fun getAssets() = Resources.getSystem().assets
        }
        val failing = EmojiLoader.start(MultiKindWrapper(noAssets))
        loadEnded(failing)
        val after = MultiKindWrapper(noAssets).awaitInitialization()
        idle()
        assertEquals(listOf(2, false), listOf(failing.currentLoadState(), after.getValue()))
    }

    @Test
    fun insetsAndRotationTransformTheCanvas() {
        fun mapped(context: CanvasContext, x: Float, y: Float) = floatArrayOf(x, y).also { context.transform().mapPoints(it) }
        val context = CanvasContext(pack(100f, 80f))
        val drawing = MultiKindWrapper(0, context)
        drawing.updateSize(10f, 5f, 15f, 5f)
        // Insets cut 10 + 15 from width 100 and 5 + 5 from height 80, giving 75 by 70, and move
        // the origin to (10, 5).
        assertEquals(pack(75f, 70f), context.packedSize())
        assertArrayEquals(floatArrayOf(10f, 5f), mapped(context, 0f, 0f), 0.001f)
        val error = assertThrows(IllegalArgumentException::class.java) { drawing.updateSize(50f, 0f, 50f, 0f) }
        assertEquals("Width and height must be greater than or equal to zero", error.message)
        val rotated = CanvasContext(pack(100f, 100f))
        MultiKindWrapper(0, rotated).applyRotation(90f, pack(50f, 50f))
        // A 90 degree turn about (50, 50) takes (60, 50), 10 right of the pivot, to (50, 60), 10
        // below it.
        assertArrayEquals(floatArrayOf(50f, 60f), mapped(rotated, 60f, 50f), 0.001f)
    }

    @Test
    fun prefetchRunsUrgentRequestsFirstAndNothingWithoutAnExecutor() {
        val prefetched = ArrayList<String>()
        val layout = ComposeUtils.mutableState(object : LazyLayoutInfo {
            override val childConstraints = 42L
            override fun prefetch(index: Int, constraints: Long) { prefetched.add("$index@$constraints") }
        })
        // Each call wraps a fresh PrefetchState over the same layout state, whose childConstraints
        // of 42 is what every prefetch is expected to receive.
        fun prefetch(index: Int, urgent: Boolean, executor: PrefetchExecutor?) =
            MultiKindWrapper.schedulePrefetch(MultiKindWrapper(0, PrefetchState(layout, PrefetchHandleProvider(executor, null), urgent)), index)
        var posts = 0
        val host = object : View(app) {
            override fun post(action: Runnable) = Handler(Looper.getMainLooper()).post(action).also { posts++ }
        }
        val executor = PrefetchExecutor(ViewPrefetchScheduler(host))
        prefetch(3, false, executor)
        prefetch(5, true, executor)
        idle()
        prefetch(7, false, executor)
        // The first schedule posts once and 5 joins that post; urgent 5 runs before 3; 7 posts
        // again but does not run, since no idle follows.
        assertEquals(listOf(2, listOf("5@42", "3@42")), listOf(posts, prefetched))

        val other = ComposeUtils.mutableState(0)
        val watcher = MultiKindWrapper(0, SingleChannelManager())
        // Without an executor the call returns NONE, and the read of other inside the watched
        // block is expected to be the watcher's first recorded scope.
        assertSame(EmptyPrefetchHandles.NONE, watcher.runWithSubscriptions(object : ObservedChannel {}) { prefetch(1, true, null).also { other.getValue() } })
        assertSame(other, (watcher.value as SingleChannelManager).scope)
    }

    @Test
    fun kindsHoldTheirValuesAndPlatformCallsHandOn() {
        val kinds = mapOf(9 to NodeTreeSet::class, 10 to ConcurrentHashMap::class, 17 to ValuesStore::class,
            18 to CopyOnWriteArrayList::class, 22 to LongSparseMap::class, 26 to Region::class, 99 to DefaultHolder::class)
        // Kinds 9 to 26 each get their own value class, and 99, without a case, gets a
        // DefaultHolder.
        assertEquals(kinds.values.toList(), kinds.keys.map { MultiKindWrapper(it).value!!::class })
        // The kind 17 store is already entered when the wrapper is made.
        assertEquals(true, (MultiKindWrapper(17).value as ValuesStore).entered)
        val region = MultiKindWrapper(26)
        region.setRegion(IntBounds(0, 0, 10, 20))
        assertEquals(Rect(0, 0, 10, 20), (region.value as Region).bounds)
        // getSize is expected to pack the magnifier's width 100 and height 48.
        assertEquals(pack(100, 48), MultiKindWrapper(0, Magnifier.Builder(view).setSize(100, 48).build()).getSize())
        // A value that is not a RetainedObject fails the cast.
        assertThrows(ClassCastException::class.java) { MultiKindWrapper(0, "text").requireRetained() }
    }
}
