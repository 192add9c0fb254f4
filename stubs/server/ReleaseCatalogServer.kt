// Stand-in for the release-catalog server: serves the HTTP contract of the README from a catalog
// file, read again on every request, so editing the file publishes a release or rolls one back.
package com.vc.launcher.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vc.launcher.network.model.ErrorResponse
import com.vc.launcher.network.remote.software_release_package.model.SoftwareReleasePackageRemoteModel
import com.vc.launcher.network.remote.sync.model.RevisionRemoteModel
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The catalog file: the current revision and every release with the revision it came in. */
@Serializable
private class Catalog(val revision: Int, val releases: List<SoftwareReleasePackageRemoteModel> = emptyList())

private val json = Json { ignoreUnknownKeys = true }

/** Starts the server on the loopback [port] (0 takes a free one). */
fun startReleaseCatalogServer(port: Int, catalogFile: File): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it, catalogFile) } }
        start()
    }

private fun answer(exchange: HttpExchange, catalogFile: File) {
    val catalog = try {
        json.decodeFromString<Catalog>(catalogFile.readText())
    } catch (e: Exception) {
        return exchange.send(500, error("Cannot read the catalog: ${e.message}"))
    }
    when (exchange.requestURI.path) {
        "/sync/revision" -> exchange.send(200, json.encodeToString(RevisionRemoteModel(catalog.revision)))
        "/software-release-package" -> {
            val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val from = query["syncRevisionFrom"]?.toIntOrNull()
            val to = query["syncRevisionTo"]?.toIntOrNull()
            when {
                from == null || to == null -> exchange.send(400, error("syncRevisionFrom and syncRevisionTo are required"))
                from > to -> exchange.send(400, error("syncRevisionFrom $from is above syncRevisionTo $to"))
                to > catalog.revision -> exchange.send(400, error("syncRevisionTo $to is above the current revision ${catalog.revision}"))
                else -> catalog.releases.filter { it.syncRevision in from..to }.maxByOrNull { it.syncRevision }
                    ?.let { exchange.send(200, json.encodeToString(it)) }
                    ?: exchange.send(204, null)
            }
        }
        else -> exchange.send(404, error("No such endpoint: ${exchange.requestURI.path}"))
    }
}

private fun error(message: String) = json.encodeToString(ErrorResponse(message))

private fun HttpExchange.send(status: Int, body: String?) {
    val bytes = body?.toByteArray() ?: ByteArray(0)
    if (body != null) responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, if (body == null) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}

/** Arguments: the port, then the catalog file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val catalogFile = File(args.getOrNull(1) ?: "stubs/server/catalog.json")
    val server = startReleaseCatalogServer(port, catalogFile)
    println("Release-catalog server stand-in on http://127.0.0.1:${server.address.port}/ serving $catalogFile")
}
