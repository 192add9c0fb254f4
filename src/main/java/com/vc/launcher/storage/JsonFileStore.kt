package com.vc.launcher.storage

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** One value kept as JSON in [file]; no file means no value. */
class JsonFileStore<T>(
    private val file: File,
    private val json: Json,
    private val serializer: KSerializer<T>,
) {
    fun read(): T? = if (file.exists()) json.decodeFromString(serializer, file.readText()) else null

    fun write(value: T) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(serializer, value))
    }
}
