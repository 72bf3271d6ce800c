package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.locks.ReentrantReadWriteLock

/** Loads the emoji metadata and tells the listener how it went. */
interface MetadataLoader {
    fun load(listener: LoadCallback)
}

interface LoadCallback {
    /** codePoints: the code points that the emoji font draws, in order. */
    fun onLoaded(codePoints: IntArray)
    fun onFailed(throwable: Throwable)
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, name)
}

/**
 * Loads the emoji metadata from the wrapper's application context on the pool's thread: the
 * emoji font among the context's assets, and the code points that its cmap table maps. The pool
 * is shut down either way. kind 1, the only one, is this load.
 */
class LoaderTask(
    private val wrapper: MultiKindWrapper,
    private val listener: LoadCallback,
    private val pool: ThreadPoolExecutor,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        try {
            val codePoints = try {
                readCodePoints(ByteBuffer.wrap((wrapper.value as Context).assets.open(FONT_ASSET).use { it.readBytes() }))
            } catch (throwable: Throwable) {
                return listener.onFailed(throwable)
            }
            listener.onLoaded(codePoints)
        } finally {
            pool.shutdown()
        }
    }

    companion object {
        const val FONT_ASSET = "NotoColorEmoji.ttf"

        /** The code points of the font's cmap subtable in format 12 (Unicode, full repertoire). */
        fun readCodePoints(font: ByteBuffer): IntArray {
            val tableCount = font.getShort(4).toInt() and 0xffff
            val cmap = (0 until tableCount).map { 12 + 16 * it }.firstOrNull { font.getInt(it) == 0x636d6170 }
                ?: throw IOException("The emoji font has no cmap table")
            val cmapStart = font.getInt(cmap + 8)
            val subtableCount = font.getShort(cmapStart + 2).toInt() and 0xffff
            for (i in 0 until subtableCount) {
                val subtable = cmapStart + font.getInt(cmapStart + 8 + 8 * i)
                if (font.getShort(subtable).toInt() != 12) continue
                val codePoints = ArrayList<Int>()
                for (group in 0 until font.getInt(subtable + 12)) {
                    val start = font.getInt(subtable + 16 + 12 * group)
                    codePoints.addAll(start..font.getInt(subtable + 20 + 12 * group))
                }
                return codePoints.toIntArray()
            }
            throw IOException("The emoji font has no cmap subtable in format 12")
        }
    }
}

/** The callback of the state that owner handed out: it turns true when loading succeeds. */
class LoadStateCallback(private val state: SnapshotState, @JvmField val owner: MultiKindWrapper) {
    fun onLoadState(loadState: Int, throwable: Throwable?) {
        if (loadState == 1) state.setValue(true) else Log.w("EmojiLoader", "Emoji metadata did not load", throwable)
    }
}

/** Tells the callbacks how loading ended; posted to the main handler. */
class CallbackDispatch(
    private val callbacks: List<LoadStateCallback>,
    private val loadState: Int,
    private val throwable: Throwable?
) : Runnable {
    override fun run() {
        for (callback in callbacks) callback.onLoadState(loadState, throwable)
    }
}

/**
 * The emoji loading of the process, started with a MetadataLoader: loadState is 0 while loading,
 * 1 once loaded and 2 once failed, changed under lock; callbacks waiting for the end run on the
 * main handler when it comes.
 */
class EmojiLoader private constructor() : LoadCallback {
    @JvmField val lock = ReentrantReadWriteLock()
    @JvmField var loadState = 0
    @JvmField val callbacks = ArrayList<LoadStateCallback>()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    var codePoints: IntArray? = null
        private set

    fun currentLoadState(): Int {
        lock.readLock().lock()
        try {
            return loadState
        } finally {
            lock.readLock().unlock()
        }
    }

    override fun onLoaded(codePoints: IntArray) {
        this.codePoints = codePoints
        end(1, null)
    }

    override fun onFailed(throwable: Throwable) = end(2, throwable)

    private fun end(state: Int, throwable: Throwable?) {
        lock.writeLock().lock()
        try {
            loadState = state
            mainHandler.post(CallbackDispatch(ArrayList(callbacks), state, throwable))
            callbacks.clear()
        } finally {
            lock.writeLock().unlock()
        }
    }

    companion object {
        @Volatile
        private var instance: EmojiLoader? = null

        fun get(): EmojiLoader = checkNotNull(instance) { "EmojiLoader is not started" }

        /** Starts loading with metadataLoader; get() serves this loader from now on. */
        fun start(metadataLoader: MetadataLoader): EmojiLoader {
            val loader = EmojiLoader()
            instance = loader
            metadataLoader.load(loader)
            return loader
        }
    }
}
