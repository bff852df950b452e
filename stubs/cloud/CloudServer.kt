// Stand-in for the cloud web service, sign-in included (accounts, MFA, identity providers,
// companies, devices and their login, branding, push registration and alert rules), which can't be
// had here. HTTPS on 127.0.0.1 (or the loopback address -Dstubs.ip) with the key store named by
// -Dstubs.keystore (made by stubs/certificate.sh) and plain HTTP for the Test1 root (/TestEnv);
// data from cloud-data.json.
package stubs.cloud

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.Security
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

data class Provider(var id: String = "", var type: String = "GENERIC_SAML", var displayName: String = "")
data class AlertRule(var id: String = "", var name: String = "", var enabled: Boolean = true)
/** mfa: "" (off), "on" (challenge) or "setup" (not configured yet); denied: the refusal message. */
data class Account(var email: String = "", var password: String = "", var mfa: String = "", var denied: String? = null,
                   var companies: MutableList<String> = mutableListOf(), var providers: MutableList<Provider> = mutableListOf(),
                   var alertRules: MutableList<AlertRule> = mutableListOf())
data class Device(var id: String = "", var name: String = "", var rvtSeconds: Int = 0, var permissionTags: MutableList<String> = mutableListOf())
data class Company(var id: String = "", var name: String = "", var devices: MutableList<Device> = mutableListOf())
/** images: image name (androidSplashMdpi…) → colour of the plain PNG served; a name not listed gives 404. */
data class Branding(var tenantId: String = "", var version: Long = 1, var webServicesName: String = "",
                    var androidSplashBackgroundColor: String = "", var androidLoginBackgroundColor: String = "",
                    var androidLoginButtonColor: String = "", var androidLoginButtonTextColor: String = "",
                    var images: MutableMap<String, String> = mutableMapOf())
/** nvrAddress: host:port that the device login sends the app to; ssoToken: the $SSOTKP it hands out. */
data class CloudData(var accounts: MutableList<Account> = mutableListOf(), var companies: MutableList<Company> = mutableListOf(),
                     var branding: Branding = Branding(), var mfaCode: String = "", var ssoToken: String = "", var nvrAddress: String = "")
/** One request as received; headers are case-insensitive (first value of each). */
data class Request(val method: String, val scheme: String, val host: String, val path: String, val query: String?,
                   val headers: Map<String, String>, val body: String)

class CloudServer(dataFile: File = File("stubs/cloud/cloud-data.json"), val httpsPort: Int = 443, val httpPort: Int = 80) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    /** The model; change it under synchronized(data) while requests may run. */
    val data: CloudData = gson.fromJson(dataFile.readText(), CloudData::class.java)
    var nvrAddress: String get() = data.nvrAddress; set(v) { data.nvrAddress = v }
    var ssoToken: String get() = data.ssoToken; set(v) { data.ssoToken = v }
    val requests = CopyOnWriteArrayList<Request>()
    /** Bearer tokens issued (identity-provider login) and MFA tokens issued (verify), each → email. */
    val tokens = ConcurrentHashMap<String, String>()
    val mfaTokens = ConcurrentHashMap<String, String>()
    /** Push device token → email, and the MFA codes "sent" (email to code). */
    val registrations = ConcurrentHashMap<String, String>()
    val sentMfaCodes = CopyOnWriteArrayList<Pair<String, String>>()
    private val sessions = AtomicInteger()
    private var servers = listOf<HttpServer>()

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    fun start() {
        val lo = InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1"))
        val list = ArrayList<HttpServer>()
        if (httpsPort > 0) list += HttpsServer.create(InetSocketAddress(lo, httpsPort), 0).apply { httpsConfigurator = HttpsConfigurator(ssl()) }
        if (httpPort > 0) list += HttpServer.create(InetSocketAddress(lo, httpPort), 0)
        list.forEach { s -> s.createContext("/") { handle(it, if (s is HttpsServer) "https" else "http") }; s.start() }
        servers = list
    }

    fun stop() { servers.forEach { it.stop(0) }; servers = listOf() }

    /** A bearer token for the account, as the identity-provider login issues it. */
    fun issueToken(email: String) = ("tok-" + UUID.randomUUID()).also { tokens[it] = email }

    // Robolectric puts Conscrypt first, so the JDK's own provider is named; and SunJSSE's one-time
    // set-up (its EC groups, on the first engine) would take EC parameters from Conscrypt and fail,
    // so that runs with the providers ahead of the JDK's taken out for a moment.
    private fun ssl(): SSLContext {
        val path = System.getProperty("stubs.keystore") ?: error("-Dstubs.keystore is not set")
        val ks = KeyStore.getInstance("PKCS12", "SUN").apply { File(path).inputStream().use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, "changeit".toCharArray()) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val ahead = Security.getProviders().takeWhile { it.name != "SUN" }
        ahead.forEach { Security.removeProvider(it.name) }
        try { ctx.createSSLEngine() } finally { ahead.forEachIndexed { i, p -> Security.insertProviderAt(p, i + 1) } }
        return ctx
    }

    private fun handle(ex: HttpExchange, scheme: String) {
        try {
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            ex.requestHeaders.forEach { (k, v) -> if (k != null && v.isNotEmpty()) headers[k] = v[0] }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val host = headers["Host"] ?: ""
            val raw = ex.requestURI.rawPath
            requests += Request(ex.requestMethod, scheme, host, raw, ex.requestURI.rawQuery, headers, body)
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val reply = when {
                scheme == "https" -> synchronized(data) { route(ex.requestMethod, raw, query, headers, body, "https://$host") }
                raw.startsWith("/TestEnv/") -> synchronized(data) { route(ex.requestMethod, raw.removePrefix("/TestEnv"), query, headers, body, "http://$host/TestEnv") }
                else -> fail(404, "Not found")
            }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.write(reply.body)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun json(content: Any?, code: Int = 200, headers: Map<String, String> = emptyMap()) =
        Reply(code, gson.toJson(mapOf("content" to content)).toByteArray(), headers = headers)
    private fun text(s: String, type: String = "text/plain") = Reply(200, s.toByteArray(), type)
    private fun fail(code: Int, message: String, headers: Map<String, String> = emptyMap()) =
        Reply(code, gson.toJson(mapOf("message" to message)).toByteArray(), headers = headers)
    private val unauthorized get() = fail(401, "Unauthorized", mapOf("WWW-Authenticate" to "Basic realm=\"cloud\""))

    private fun account(email: String?) = data.accounts.firstOrNull { it.email == email }

    private fun basic(auth: String?): Account? {
        if (auth == null || !auth.startsWith("Basic ")) return null
        val pair = runCatching { String(Base64.getDecoder().decode(auth.substring(6).trim()), Charsets.UTF_8) }.getOrNull() ?: return null
        return account(pair.substringBefore(':'))?.takeIf { it.password.isNotEmpty() && it.password == pair.substringAfter(':', "") }
    }

    /** "X-Bearer token[;scope]" → the account and the scope (a company or tenant id). */
    private fun bearer(auth: String?): Pair<Account, String?>? {
        if (auth == null || !auth.startsWith("X-Bearer ")) return null
        val value = auth.substring(9).trim()
        val token = value.substringBefore(';')
        val email = tokens[token] ?: data.accounts.firstOrNull { it.password.isNotEmpty() && nativeToken(it.email, it.password) == token }?.email
        return account(email)?.let { it to value.substringAfter(';', "").ifEmpty { null } }
    }

    private fun route(method: String, path: String, q: Map<String, String>, h: Map<String, String>, body: String, root: String): Reply {
        val s = path.trim('/').split('/')
        val auth = h["Authorization"]
        val (user, scope) = bearer(auth) ?: (null to null)
        val caller = basic(auth) ?: user
        fun at(vararg p: String) = s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        fun providerOf(): Provider? = account(q["user"])?.providers?.firstOrNull { it.id == (q["idp"] ?: s.getOrNull(1)) && it.type != "DEFAULT_SP" }
        return when {
            method == "POST" && at("api", "client", "login", "message") -> when {
                caller == null -> unauthorized
                caller.denied != null -> json(mapOf("canLogin" to false, "message" to caller.denied))
                caller.mfa == "setup" -> fail(401, "MFA not configured", mapOf("WWW-Authenticate" to "X-MFA-CONFIG realm=\"cloud\""))
                (caller.mfa == "on" || q["protoVer"] == "-1") && mfaTokens[h["X-MFA-Token"] ?: ""] != caller.email ->
                    fail(401, "MFA required", mapOf("WWW-Authenticate" to "X-MFA realm=\"cloud\""))
                else -> json(mapOf("canLogin" to true), headers = mapOf("X-Session-Id" to "session-${sessions.incrementAndGet()}"))
            }
            at("api", "mfa", "digits") -> caller?.let { text(data.mfaCode.length.toString()) } ?: unauthorized
            // Nothing is delivered here: gencode only appends the requesting account and the fixed
            // data.mfaCode to sentMfaCodes, so every request in a run gets the same code, which a
            // test reads back from that list, whereas a real MFA service sends a code to the user.
            method == "POST" && at("api", "mfa", "gencode") -> caller?.let { sentMfaCodes += it.email to data.mfaCode; json(null) } ?: unauthorized
            at("api", "mfa", "verify", "*") -> when {
                caller == null -> unauthorized
                !s[3].equals(data.mfaCode, true) -> fail(400, "Invalid code")
                else -> text(("mfa-" + UUID.randomUUID()).also { mfaTokens[it] = caller.email })
            }
            at("api", "fidm", "providers") -> json(account(q["user"])?.providers.orEmpty().map {
                mapOf("id" to it.id, "type" to it.type, "displayName" to it.displayName,
                      "clientEmbedLoginUrl" to "$root/idp/${it.id}?user=${URLEncoder.encode(q["user"], "UTF-8")}")
            })
            // The identity-provider page asks for no credentials. It shows the provider's name and
            // a link, and refreshes to the xauth URL after one second. That URL then issues a
            // bearer token for the user named in the query if that account lists the provider. A
            // real identity provider signs the user in before the client gets a token.
            at("idp", "*") -> providerOf()?.let {
                val url = "$root/api/login/token/xauth?user=${URLEncoder.encode(q["user"], "UTF-8")}&idp=${it.id}"
                text("<html><head><meta http-equiv=\"refresh\" content=\"1;url=$url\"></head><body><h1>${it.displayName}</h1>" +
                     "<a id=\"signin\" href=\"$url\">Sign in as ${q["user"]}</a></body></html>", "text/html")
            } ?: fail(404, "Unknown identity provider")
            at("api", "login", "token", "xauth") -> providerOf()?.let { json(mapOf("token" to issueToken(q["user"]!!))) } ?: fail(403, "Forbidden")
            at("api", "companies") -> user?.let { u -> json(data.companies.filter { it.id in u.companies }.map { mapOf("id" to it.id, "name" to it.name) }) } ?: unauthorized
            at("api", "devices") -> when {
                user == null -> unauthorized
                scope !in user.companies -> fail(403, "Forbidden")
                else -> json(data.companies.first { it.id == scope }.devices)
            }
            at("api", "device", "login", "*", "localImg") -> if (data.companies.any { c -> c.devices.any { it.id == s[3] } }) text("") else fail(404, "Not found")
            at("api", "device", "login", "*") -> {
                val owner = data.companies.firstOrNull { c -> c.devices.any { it.id == s[3] } }
                when {
                    owner == null -> fail(404, "Not found")
                    q["ssotkp"] != data.ssoToken && user == null -> unauthorized
                    q["ssotkp"] != data.ssoToken && (scope != owner.id || owner.id !in user!!.companies) -> fail(403, "Forbidden")
                    else -> text("${data.nvrAddress}\n\$PROTOCOL=https\n\$SSOTKP=${data.ssoToken}\n\$DISABLEP2P=true\n" +
                                 "RELAY_SESSION=session-${sessions.incrementAndGet()};local\n")
                }
            }
            at("api", "branding") -> user?.let { json(listOf(mapOf("tenantId" to data.branding.tenantId))) } ?: unauthorized
            at("api", "branding", "image", "*") -> when {
                user == null -> unauthorized
                else -> data.branding.images[s[3]]?.let { Reply(200, png(Integer.decode(it)), "image/png") } ?: fail(404, "No such image")
            }
            at("api", "branding", "*", "version") || at("api", "branding", "*") -> when {
                user == null -> unauthorized
                s[2] != data.branding.tenantId -> fail(404, "Unknown tenant")
                s.size == 4 -> json(mapOf("version" to data.branding.version))
                else -> data.branding.let { b -> json(mapOf("webServicesName" to b.webServicesName,
                    "androidSplashBackgroundColor" to b.androidSplashBackgroundColor, "androidLoginBackgroundColor" to b.androidLoginBackgroundColor,
                    "androidLoginButtonColor" to b.androidLoginButtonColor, "androidLoginButtonTextColor" to b.androidLoginButtonTextColor)) }
            }
            method == "POST" && at("api", "push", "deviceRegistration") -> when {
                user == null -> unauthorized
                q["deviceToken"].isNullOrEmpty() -> fail(400, "deviceToken missing")
                else -> { registrations[q["deviceToken"]!!] = user.email; json(null) }
            }
            method == "POST" && at("api", "push", "deviceDeregistration") ->
                user?.let { registrations.remove(q["deviceToken"] ?: "", it.email); json(null) } ?: unauthorized
            at("api", "push", "subscriptions") -> when {
                user == null -> unauthorized
                registrations[q["deviceToken"] ?: ""] != user.email -> fail(400, "Device not registered")
                method == "GET" -> json(mapOf("alertRules" to user.alertRules))
                else -> {
                    val o = runCatching { JsonParser().parse(body).asJsonObject }.getOrNull()
                    val rule = user.alertRules.firstOrNull { it.id == o?.get("id")?.asString }
                    when {
                        o == null || !o.has("enabled") -> fail(400, "Bad body")
                        rule == null -> fail(404, "Unknown alert rule")
                        else -> { rule.enabled = o.get("enabled").asBoolean; json(null) }
                    }
                }
            }
            at("alert-images", "*") && s[1].endsWith(".png") ->
                s[1].removeSuffix(".png").toIntOrNull()?.let { Reply(200, png(0x2F6690 + it * 0x13579B and 0xFFFFFF), "image/png") } ?: fail(404, "Not found")
            else -> fail(404, "Not found")
        }
    }

    companion object {
        /** The bearer token that the native stand-in's getAuthToken makes: "ntv1." + FNV-1a 64 of "email:password". */
        fun nativeToken(email: String, password: String): String {
            var h = 0xcbf29ce484222325UL.toLong()
            for (b in "$email:$password".toByteArray(Charsets.UTF_8)) h = (h xor (b.toLong() and 0xff)) * 0x100000001b3L
            return "ntv1.%016x".format(h)
        }

        /** A small plain PNG of one colour (0xRRGGBB). */
        fun png(rgb: Int, size: Int = 32): ByteArray {
            System.setProperty("java.awt.headless", "true")
            val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            img.setRGB(0, 0, size, size, IntArray(size * size) { rgb }, 0, size)
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}

/** Runs the stand-in alone: [data file] [NVR stand-in host:port]; needs -Dstubs.keystore. */
fun main(args: Array<String>) {
    val server = CloudServer(File(args.getOrNull(0) ?: "stubs/cloud/cloud-data.json"))
    args.getOrNull(1)?.let { server.nvrAddress = it }
    server.start()
    println("Cloud stand-in: https://127.0.0.1:${server.httpsPort}, http://127.0.0.1:${server.httpPort}/TestEnv; device login → ${server.nvrAddress}")
}
