package unnamed

import android.view.View
import dev.pwagen.config.PwaConfig
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * A holder with three roles, as MultiKindWrapper uses it: a pointer event, whose items are its
 * PointerInputData; the changes of such an event, whose items are a LongSparseMap of PointerChange
 * by pointer id, with the event; and, made as SharedHolder(view, kind), the app's config store,
 * kept in files of the view's context, so that a new store on the same context sees what was saved.
 */
class SharedHolder(@JvmField val items: Any?, @JvmField val event: SharedHolder?) {
    private var folder: File? = null

    constructor(view: View, kind: Int) : this(null, null) {
        folder = File(view.context.filesDir, "store$kind")
    }

    private val configFile get() = File(folder, "config.json")
    private val iconFolder get() = File(folder, "icons")

    fun loadConfigs(): List<PwaConfig> {
        if (!configFile.exists()) return emptyList()
        return PwaConfig.json.decodeFromString(ListSerializer(PwaConfig.serializer()), configFile.readText())
    }

    fun saveConfigs(configs: List<PwaConfig>) {
        configFile.parentFile?.mkdirs()
        configFile.writeText(PwaConfig.json.encodeToString(ListSerializer(PwaConfig.serializer()), configs))
    }

    /** The saved icons: each config id with its PNG bytes. */
    fun loadIcons(): Map<String, ByteArray> =
        iconFolder.listFiles { file -> file.name.endsWith(".png") }.orEmpty()
            .associate { it.name.removeSuffix(".png") to it.readBytes() }

    fun saveIcon(id: String, bytes: ByteArray) {
        // The id names a file in the icon folder: one that names a path would write outside it.
        require('/' !in id) { "Icon id is not a file name: $id" }
        iconFolder.mkdirs()
        File(iconFolder, "$id.png").writeBytes(bytes)
    }
}
