// Stand-in for Fast Android Networking (not served by any registry): requests and their builders,
// run on OkHttp 3; asynchronous answers go to the listeners on the main thread.
package com.androidnetworking.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.BitmapRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.StringRequestListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject

// The type parameters only mirror the library's generic signatures that callers name (ANRequest<*>).
class ANRequest<T : ANRequest<T>> internal constructor(
    private val client: OkHttpClient,
    private val request: Request,
    internal val tag: Any?,
    private val bitmapConfig: Bitmap.Config?
) {
    @Volatile
    private var cancelled = false

    @Volatile
    private var call: Call? = null

    fun getAsJSONObject(listener: JSONObjectRequestListener?) =
        enqueue(::json, { listener?.onResponse(it) }, { listener?.onError(it) })

    fun getAsString(listener: StringRequestListener?) =
        enqueue(::string, { listener?.onResponse(it) }, { listener?.onError(it) })

    fun getAsBitmap(listener: BitmapRequestListener?) =
        enqueue(::bitmap, { listener?.onResponse(it) }, { listener?.onError(it) })

    fun getAsOkHttpResponse(listener: OkHttpResponseListener?) =
        enqueue({ it }, { listener?.onResponse(it) }, { listener?.onError(it) })

    fun executeForJSONObject(): ANResponse<JSONObject> = execute(::json)

    fun executeForString(): ANResponse<String> = execute(::string)

    fun executeForBitmap(): ANResponse<Bitmap> = execute(::bitmap)

    fun cancel(forceCancel: Boolean) {
        cancelled = true
        call?.cancel()
    }

    private fun json(response: Response) = JSONObject(string(response))

    private fun string(response: Response) = response.body()!!.string()

    private fun bitmap(response: Response): Bitmap? {
        val bytes = response.body()!!.bytes()
        val options = BitmapFactory.Options().apply { bitmapConfig?.let { inPreferredConfig = it } }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun newCall(): Call {
        val call = client.newCall(request)
        this.call = call
        AndroidNetworking.requests.add(this)
        if (cancelled) call.cancel()
        return call
    }

    private fun <R> execute(parse: (Response) -> R?): ANResponse<R> {
        val call = newCall()
        val result = try {
            answer(call.execute(), parse)
        } catch (e: IOException) {
            failure(e)
        }
        AndroidNetworking.requests.remove(this)
        return result
    }

    private fun <R> enqueue(parse: (Response) -> R?, onResponse: (R) -> Unit, onError: (ANError) -> Unit) {
        newCall().enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) =
                deliver(try { answer(response, parse) } catch (e: IOException) { failure(e) }, onResponse, onError)

            override fun onFailure(call: Call, e: IOException) = deliver(failure(e), onResponse, onError)
        })
    }

    private fun <R> deliver(result: ANResponse<R>, onResponse: (R) -> Unit, onError: (ANError) -> Unit) {
        AndroidNetworking.requests.remove(this)
        Handler(Looper.getMainLooper()).post {
            when {
                cancelled -> onError(ANError(0, null, "requestCancelledError", null))
                result.isSuccess -> onResponse(result.result)
                else -> onError(result.error)
            }
        }
    }

    // Reads the whole body here, off the main thread; the response handed on keeps a copy of it.
    private fun <R> answer(raw: Response, parse: (Response) -> R?): ANResponse<R> {
        val body = raw.body()!!
        val bytes = body.bytes()
        val response = raw.newBuilder().body(ResponseBody.create(body.contentType(), bytes)).build()
        if (!response.isSuccessful) {
            return ANResponse(null, ANError(response.code(), String(bytes), "responseFromServerError", response))
        }
        val result = try { parse(response) } catch (e: Exception) { null }
            ?: return ANResponse(null, ANError(0, String(bytes), "parseError", response))
        return ANResponse(result, null)
    }

    private fun <R> failure(e: IOException): ANResponse<R> {
        val detail = if (cancelled) "requestCancelledError" else "connectionError"
        return ANResponse(null, ANError(0, null, detail, null).apply { initCause(e) })
    }

    open class GetRequestBuilder<B : GetRequestBuilder<B>> internal constructor(
        private val url: String?,
        private val method: String
    ) {
        private var client: OkHttpClient? = null
        private val headers = mutableListOf<Pair<String, String>>()
        private val query = mutableListOf<Pair<String, String?>>()
        private val path = mutableMapOf<String, String>()
        private var tag: Any? = null
        private var bitmapConfig: Bitmap.Config? = null
        protected var body: ByteArray? = null
        protected var contentType: String? = null

        @Suppress("UNCHECKED_CAST")
        protected fun self() = this as B

        // null keeps the client given to AndroidNetworking.initialize.
        fun setOkHttpClient(client: OkHttpClient?): B = self().also { this.client = client }

        fun addHeaders(key: String, value: String): B = self().also { headers += key to value }

        fun addHeaders(headers: Map<String, String>?): B = self().also { headers?.forEach { addHeaders(it.key, it.value) } }

        fun addQueryParameter(key: String, value: String?): B = self().also { query += key to value }

        fun addQueryParameter(params: Map<String, String>?): B =
            self().also { params?.forEach { addQueryParameter(it.key, it.value) } }

        // Replaces "{key}" in the URL.
        fun addPathParameter(key: String, value: String): B = self().also { path[key] = value }

        fun setTag(tag: Any): B = self().also { this.tag = tag }

        fun setPriority(priority: Priority): B = self()

        // Nothing to do: no client here has a cache.
        fun doNotCacheResponse(): B = self()

        fun setBitmapConfig(config: Bitmap.Config): B = self().also { bitmapConfig = config }

        fun build(): ANRequest<*> {
            val target = HttpUrl.get(path.entries.fold(url!!) { u, e -> u.replace("{${e.key}}", e.value) })
                .newBuilder()
                .apply { query.forEach { addQueryParameter(it.first, it.second) } }
                .build()
            val requestBody = if (method == "GET") null
                else RequestBody.create(contentType?.let { MediaType.parse(it) }, body ?: ByteArray(0))
            val request = Request.Builder()
                .url(target)
                .apply { headers.forEach { addHeader(it.first, it.second) } }
                .method(method, requestBody)
                .build()
            return ANRequest<Nothing>(client ?: AndroidNetworking.client, request, tag, bitmapConfig)
        }
    }

    class PostRequestBuilder<B : PostRequestBuilder<B>> internal constructor(url: String?, method: String) :
        GetRequestBuilder<B>(url, method) {

        fun setContentType(contentType: String): B = self().also { this.contentType = contentType }

        fun addByteBody(bytes: ByteArray): B = self().also { body = bytes }

        fun addJSONObjectBody(json: JSONObject): B = self().also {
            body = json.toString().toByteArray()
            if (contentType == null) contentType = "application/json; charset=utf-8"
        }
    }
}
