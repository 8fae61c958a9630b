/*
 * Stands in for the servers the app talks to, which can't be had here: the OSCH main site
 * (https://portal.example, pairing, approval, device and bridge tokens, schedules), the update host
 * (https://updates.example, same listener on 443) and the chat bridge (https://bridge.example:8443,
 * rooms, messages, search, stickers, images, sends, reactions, Google Calendar). One JDK
 * HttpsServer per port with the key in target/stub.p12; stubs/hosts maps the names to this machine.
 * State lives in memory, seeded from stubs/seed.json; /stub/... endpoints control it. Started once
 * per JVM (a system property marks it), so tests in any class loader reach the same servers.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServers {
    const val BRIDGE_ORIGIN = "https://bridge.example:8443"

    /** Starts both listeners once per JVM; later calls only reset the state. */
    fun start() {
        allowPatch()
        synchronized(System.getProperties()) {
            if (System.getProperty("osch.stub.running") == null) {
                val ssl = sslContext()
                listen(443, ssl) { exchange -> Portal.handle(exchange) }
                listen(8443, ssl) { exchange -> Bridge.handle(exchange) }
                System.setProperty("osch.stub.running", "1")
            }
        }
        control("/stub/reset")
    }

    /** Calls a /stub control endpoint over HTTPS and returns its JSON answer. */
    fun control(path: String, body: String = "{}"): JSONObject {
        val connection = java.net.URL("https://portal.example$path").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        val text = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        return JSONObject(text)
    }

    /**
     * Android's HttpURLConnection sends PATCH, which BridgeClient uses to update schedules; the
     * JDK's, which the app runs on here, refuses it. Its list of methods is an array, so the
     * unused TRACE slot is given to PATCH.
     */
    private fun allowPatch() {
        val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        (methods as Array<String>).let { if ("PATCH" !in it) it[it.indexOf("TRACE")] = "PATCH" }
    }

    private fun listen(port: Int, ssl: SSLContext, handler: (HttpExchange) -> Unit) {
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newFixedThreadPool(8) { runnable -> Thread(runnable, "stub-$port").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                handler(exchange)
            } catch (error: Exception) {
                error.printStackTrace()
                runCatching { reply(exchange, 500, JSONObject().put("ok", false).put("error", "stub_error")) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File("target/stub.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}

/** One parsed request: method, path segments, query, JSON body and bearer token. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val bytes: ByteArray = exchange.requestBody.readBytes()
    val body: JSONObject by lazy { runCatching { JSONObject(String(bytes)) }.getOrDefault(JSONObject()) }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    fun segments(prefix: String): List<String> =
        path.removePrefix(prefix).split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
}

fun reply(exchange: HttpExchange, status: Int, json: JSONObject) =
    replyBytes(exchange, status, "application/json; charset=utf-8", json.toString().toByteArray())

fun replyBytes(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
}

fun ok(): JSONObject = JSONObject().put("ok", true)

fun error(code: String): JSONObject = JSONObject().put("ok", false).put("error", code)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
