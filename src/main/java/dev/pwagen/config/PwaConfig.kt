package dev.pwagen.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One app's config, kept in the config store and carried in config.json of a profile zip. */
@Serializable
data class PwaConfig(val id: String, val name: String = "") {
    companion object {
        /** The Json that the config store and the zip export and import use. */
        val json = Json { ignoreUnknownKeys = true }
    }
}
