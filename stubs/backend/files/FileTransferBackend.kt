package backend.files

// Stand-in for the backend's file-transfer endpoints (the real backend and its S3-style store can't
// be had here): the upload policy, the multipart store it points at, download of a stored file by
// its URL, and the call rating. A small com.sun.net.httpserver handler set that listens on
// 127.0.0.1; the call signalling stand-in can mount it on its own server with [mount].

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * File-transfer endpoints of the stand-in backend.
 *
 * @param isAuthorized whether a bearer token is accepted (an access token for the policy, a room
 * token for the rating)
 */
class FileTransferBackend(private val isAuthorized: (String) -> Boolean) {

    /** A policy handed out and not yet used: the key prefix and the form fields it demands. */
    private class IssuedPolicy(val key: String, val fields: Map<String, String>)

    /** A stored file. */
    class StoredFile(val key: String, val contentType: String?, val bytes: ByteArray, val uploadType: String)

    /** A received call rating. */
    data class Rating(val token: String, val rating: Int, val message: String, val sessionAlias: String)

    private val policies = ConcurrentHashMap<String, IssuedPolicy>()

    /** Stored files by key. */
    val files = ConcurrentHashMap<String, StoredFile>()

    /** Ratings in the order received. */
    val ratings = CopyOnWriteArrayList<Rating>()

    private var baseUrl = ""

    /**
     * Adds the endpoints to [server], whose address is [baseUrl] (e.g. "http://127.0.0.1:8080").
     */
    fun mount(server: HttpServer, baseUrl: String) {
        this.baseUrl = baseUrl.trimEnd('/')
        server.createContext(POLICY_PATH) { exchange -> handle(exchange) { policy(it) } }
        server.createContext(STORE_PATH) { exchange -> handle(exchange) { store(it) } }
        server.createContext(FILES_PATH) { exchange -> handle(exchange) { download(it) } }
        server.createContext(RATE_PATH) { exchange -> handle(exchange) { rate(it) } }
    }

    private fun handle(exchange: HttpExchange, block: (HttpExchange) -> Unit) {
        exchange.use {
            try {
                block(it)
            } catch (e: Exception) {
                it.respond(400, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun HttpExchange.bearer(): String? =
        requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { isAuthorized(it) }

    /** GET /connect/api/upload/policy: a one-time policy for the token's user. */
    private fun policy(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.respond(405, "")
        exchange.bearer() ?: return exchange.respond(401, "Unauthorized")
        val uploadType = exchange.requestHeaders.getFirst("uploadType") ?: return exchange.respond(400, "uploadType missing")
        val userUploadId = UUID.randomUUID().toString()
        val key = "$uploadType/$userUploadId"
        val fields = mapOf("x-amz-meta-upload-type" to uploadType, "x-amz-meta-upload-id" to userUploadId)
        val policy = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().toByteArray())
        policies[policy] = IssuedPolicy(key, fields)
        val body = buildJsonObject {
            put("key", key)
            put("endpoint", baseUrl + STORE_PATH)
            put("url", "$baseUrl$FILES_PATH$key")
            put("policy", policy)
            put("userUploadId", userUploadId)
            putJsonObject("amzHeaders") { fields.forEach { (name, value) -> put(name, value) } }
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.respond(200, body.toString())
    }

    /**
     * POST /store: a multipart form with "key", "Policy", the policy's fields and "file". The
     * policy is used up; the answer is the stored file's URL.
     */
    private fun store(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.respond(405, "")
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: return exchange.respond(400, "Not a multipart form")
        val fields = mutableMapOf<String, String>()
        var file: Pair<String?, ByteArray>? = null
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                if (disposition.contains("filename=")) file = part.headers["Content-Type"] to part.body.readByteArray()
                else fields[name] = part.body.readUtf8()
            }
        }
        val issued = policies[fields["Policy"]] ?: return exchange.respond(403, "Invalid policy")
        val key = fields["key"] ?: return exchange.respond(400, "key missing")
        if (key != issued.key && !key.startsWith(issued.key + ".")) return exchange.respond(403, "Key not allowed by the policy")
        if (issued.fields.any { (name, value) -> fields[name] != value }) return exchange.respond(403, "Policy conditions not met")
        val (contentType, bytes) = file ?: return exchange.respond(400, "file missing")
        policies.remove(fields["Policy"])
        files[key] = StoredFile(key, contentType, bytes, issued.fields.getValue("x-amz-meta-upload-type"))
        val url = "$baseUrl$FILES_PATH$key"
        exchange.responseHeaders.add("Location", url)
        exchange.respond(201, url)
    }

    /** GET /files/{key}: the stored bytes. */
    private fun download(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.respond(405, "")
        val stored = files[exchange.requestURI.path.removePrefix(FILES_PATH)] ?: return exchange.respond(404, "Not found")
        stored.contentType?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(200, stored.bytes.size.toLong())
        exchange.responseBody.write(stored.bytes)
    }

    /** POST /connect/api/rate: {"rating", "message", "sessionAlias"} with the room's bearer token. */
    private fun rate(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.respond(405, "")
        val token = exchange.bearer() ?: return exchange.respond(401, "Unauthorized")
        val json = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        ratings.add(
            Rating(
                token,
                json.getValue("rating").jsonPrimitive.int,
                json.getValue("message").jsonPrimitive.content,
                json.getValue("sessionAlias").jsonPrimitive.content
            )
        )
        exchange.respond(200, "")
    }

    private fun HttpExchange.respond(code: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    companion object {
        const val POLICY_PATH = "/connect/api/upload/policy"
        const val STORE_PATH = "/store"
        const val FILES_PATH = "/files/"
        const val RATE_PATH = "/connect/api/rate"

        /**
         * Starts a server of its own on 127.0.0.1 (a free port when [port] is 0) with these
         * endpoints; stop it with [HttpServer.stop].
         */
        fun start(backend: FileTransferBackend, port: Int = 0): HttpServer =
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                backend.mount(this, "http://127.0.0.1:${address.port}")
                start()
            }
    }
}
