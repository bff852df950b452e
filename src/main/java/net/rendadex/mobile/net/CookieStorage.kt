package net.rendadex.mobile.net

import java.net.CookieHandler
import java.net.CookieManager
import net.rendadex.mobile.util.Logger
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

object CookieStorage: CookieJar
{
    private val log = Logger(CookieStorage::class.java.simpleName)

    // This replaces the process-wide default handler, so every java.net user shares this store.
    init {
        // Use the default java.net cookie management
        CookieHandler.setDefault(CookieManager())
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        log.d("Save from response: $cookies")
        // Cookies are handed to CookieManager as if they were a Set-Cookie header for this URL.
        CookieHandler.getDefault().put(url.uri(), mapOf("set-cookie" to cookies.map { it.toString() }))
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val headers = CookieHandler.getDefault().get(url.uri(), mapOf())
        val cookies = mutableListOf<Cookie>()

        // CookieManager joins all matching cookies into one "Cookie" value, which is split back
        // into single cookies.
        headers["Cookie"]?.firstOrNull()?.split(";")?.forEach {
            // parse() returns null if the url doesn't match the cookie's domain
            // or if a string is not a valid Cookie.
            Cookie.parse(url, it)?.let { cookie -> cookies.add(cookie) }
        }

        log.d("Load from request: $cookies")
        return cookies
    }
}
