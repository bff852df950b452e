// Stand-in for an NVR device (network video recorder), which can't be had here: an HTTPS server on
// 127.0.0.1 with a self-signed certificate made at start, serving the recorder's API as the app calls
// it (/api with Basic auth, /apix with a cloud ssotkp token, plus recording/dates and snapshot) from
// nvr-data.json. Tests may change `data` while it runs (lock on it); `requests` logs what arrived.
package stubs.nvr

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.Base64
import java.util.Collections
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class NvrServer(dataFile: File = File("stubs/nvr/nvr-data.json"), port: Int = 0) {
    data class Request(val method: String, val path: String, val query: String?, val body: String)
    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    val data: JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject
    val requests: MutableList<Request> = Collections.synchronizedList(ArrayList())
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor = Executors.newFixedThreadPool(4)
    val port: Int get() = server.address.port

    fun start(): NvrServer {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.executor = executor
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun sslContext(): SSLContext {
        val file = File.createTempFile("nvr", ".p12").apply { delete() }
        val pass = "changeit".toCharArray()
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "nvr", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-keystore", file.path, "-storetype", "PKCS12",
            "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start()
        val out = keytool.inputStream.readBytes().decodeToString()
        check(keytool.waitFor() == 0) { "keytool failed: $out" }
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, pass) } }
        file.delete()
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, pass) }
        // Robolectric puts Conscrypt first, and the JDK's TLS then fails on Conscrypt's EC and XDH
        // key classes: where Conscrypt is installed the server uses its TLS, elsewhere the JDK's.
        val tls = Security.getProvider("Conscrypt") ?: Security.getProvider("SunJSSE")
        return SSLContext.getInstance("TLS", tls).apply { init(kmf.keyManagers, null, null) }
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        val body = ex.requestBody.readBytes().decodeToString()
        requests += Request(ex.requestMethod, uri.path, uri.query, body)
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2).map { s -> URLDecoder.decode(s, "UTF-8") }
            kv[0] to kv.getOrElse(1) { "" }
        }
        val reply = try {
            synchronized(data) { route(ex.requestMethod, uri.path, query, body, ex.requestHeaders.getFirst("Authorization")) }
        } catch (e: RuntimeException) { // malformed body or parameter
            Reply(400)
        }
        if (reply.status == 401) ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"NVR\"")
        if (reply.body.isEmpty()) return ex.sendResponseHeaders(reply.status, -1)
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun ok(content: JsonElement, truncated: Boolean? = null) = Reply(200, JsonObject().apply {
        add("content", content)
        truncated?.let { addProperty("truncated", it) }
    }.toString().toByteArray())

    private fun str(o: JsonObject, key: String) = o[key]?.takeUnless { it.isJsonNull }?.asString
    private fun flag(o: JsonObject, key: String, default: Boolean) = o[key]?.asBoolean ?: default
    private fun strings(o: JsonObject, key: String) = o.getAsJsonArray(key)?.map { it.asString }.orEmpty()
    private fun camera(id: String?) = data.getAsJsonArray("cameras").map { it.asJsonObject }.find { str(it, "id") == id }

    private fun route(method: String, path: String, q: Map<String, String>, body: String, auth: String?): Reply {
        val (scope, rest) = when {
            path.startsWith("/api/") -> "api" to path.removePrefix("/api/")
            path.startsWith("/apix/") -> "apix" to path.removePrefix("/apix/")
            else -> "" to path.removePrefix("/")
        }
        val basic = auth == "Basic " + Base64.getEncoder()
            .encodeToString("${str(data, "user")}:${str(data, "password")}".toByteArray())
        val sso = q["ssotkp"]?.let { it in strings(data, "ssoTokens") } == true
        if (!when (scope) { "api" -> basic; "apix" -> sso; else -> basic || sso }) return Reply(401)

        val r = rest.trim('/')
        val p = r.split('/')
        val get = method == "GET"
        return when {
            scope == "" -> when {
                get && r == "recording/dates" -> {
                    val cam = camera(q["camera"] ?: return Reply(400)) ?: return Reply(404)
                    ok(JsonArray().apply {
                        cam.getAsJsonArray("recordingDays")?.forEach { add(JsonObject().apply { add("day", it) }) }
                    })
                }
                get && p.size == 3 && p[0] == "snapshot" -> snapshot(p[1], p[2], q)
                else -> Reply(404)
            }
            get && r == "version" -> ok(data["version"])
            get && r == "cameras" -> ok(JsonArray().apply {
                data.getAsJsonArray("cameras").forEach { add(it.asJsonObject.deepCopy().apply { remove("recordingDays") }) }
            })
            get && r == "perms/tags" -> ok(data["permissions"])
            get && r == "system/tzinfo" -> ok(data["timeZone"])
            get && r == "sensors" -> ok(data["sensors"])
            get && p.size == 3 && r.startsWith("eventsearch/types/") ->
                data.getAsJsonObject("eventTypes")[p[2]]?.let { ok(it) } ?: Reply(404)
            get && r == "events/exist" -> {
                val group = q["group"] ?: return Reply(400)
                ok(JsonPrimitive((data.getAsJsonObject("eventTypes").getAsJsonArray(group)?.size() ?: 0) > 0))
            }
            method == "POST" && r == "eventsearch/sources" -> search(JsonParser().parse(body).asJsonObject)
            p.size >= 4 && p[0] == "cameras" && p[2] == "ptz" -> ptz(method, p[1], p.drop(3), q)
            else -> Reply(404)
        }
    }

    private fun search(req: JsonObject): Reply {
        val ids = strings(req, "sourceIds")
        val types = strings(req, "eventTypes")
        val start = req["startTime"]?.asLong ?: 0
        val duration = req["duration"]?.asLong ?: 0
        val longer = flag(req, "greaterThanDuration", true)
        val max = req["maxResults"]?.asInt ?: 500
        val hits = data.getAsJsonArray("events").map { it.asJsonObject }.filter { e ->
            val t = e["startTime"].asLong
            val d = e["endTime"].asLong - t
            (ids.isEmpty() || str(e, "sourceId") in ids || str(e, "cameraId") in ids) &&
                (types.isEmpty() || str(e, "eventType") in types) &&
                t >= start && (if (longer) d >= duration else d <= duration)
        }.sortedBy { it["startTime"].asLong }
        return ok(JsonArray().apply { hits.take(max).forEach { add(it) } }, hits.size > max)
    }

    private fun snapshot(cameraId: String, logicalNames: String, q: Map<String, String>): Reply {
        val cam = camera(cameraId) ?: return Reply(404)
        val names = logicalNames.split(',')
        if (cam.getAsJsonArray("namedCameraStreams").none { str(it.asJsonObject, "logicalName") in names }) return Reply(404)
        q["time"]?.toLongOrNull() ?: return Reply(400)
        val height = (q["height"]?.toIntOrNull() ?: 120).coerceIn(1, 120)
        System.setProperty("java.awt.headless", "true")
        val image = BufferedImage(maxOf(1, height * 16 / 9), height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor((cameraId.hashCode() * 0.618034 % 1).toFloat(), 0.7f, 0.9f)
            fillRect(0, 0, image.width, height)
            dispose()
        }
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    private fun ptz(method: String, cameraId: String, command: List<String>, q: Map<String, String>): Reply {
        val cam = camera(cameraId) ?: return Reply(404)
        if (!flag(cam, "ptzEnabled", false)) return Reply(400)
        if ("PTZ" !in strings(data, "permissions") || !flag(cam, "ptzControlAllowed", true)) return Reply(403)
        fun unit(key: String) = q[key]?.toFloatOrNull()?.let { it in -1f..1f } == true
        fun preset(value: String?) = value?.toIntOrNull() in 0..9999
        val valid = when (method + " " + command.joinToString("/")) {
            "GET 1" -> unit("pan") && unit("tilt")
            "GET 2" -> unit("zoom")
            "PUT gotohome" -> true
            "POST setpreset" -> if (!flag(cam, "setPtzPresetsAllowed", true)) return Reply(403) else preset(q["presetNumber"])
            else -> if (method == "PUT" && command.size == 2 && command[0] == "gotopreset") preset(command[1]) else return Reply(404)
        }
        return if (valid) ok(JsonPrimitive(true)) else Reply(400)
    }
}

fun main(args: Array<String>) {
    val server = NvrServer(File(args.getOrElse(1) { "stubs/nvr/nvr-data.json" }), args.getOrNull(0)?.toInt() ?: 0).start()
    println("NVR stand-in on https://127.0.0.1:${server.port} (user ${server.data["user"].asString})")
}
