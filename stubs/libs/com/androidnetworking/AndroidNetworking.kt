// Stand-in for Fast Android Networking (not served by any registry): the entry point, on OkHttp 3.
package com.androidnetworking

import android.content.Context
import com.androidnetworking.common.ANRequest
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.OkHttpClient

object AndroidNetworking {
    // The client of every request that sets none of its own.
    @Volatile
    internal var client = OkHttpClient()

    // Requests in flight, for the cancel calls.
    internal val requests = CopyOnWriteArraySet<ANRequest<*>>()

    fun initialize(context: Context, okHttpClient: OkHttpClient) {
        client = okHttpClient
    }

    fun get(url: String?): ANRequest.GetRequestBuilder<*> = ANRequest.GetRequestBuilder<Nothing>(url, "GET")

    fun post(url: String?): ANRequest.PostRequestBuilder<*> = ANRequest.PostRequestBuilder<Nothing>(url, "POST")

    fun put(url: String?): ANRequest.PostRequestBuilder<*> = ANRequest.PostRequestBuilder<Nothing>(url, "PUT")

    // Same as forceCancel: the listeners get a requestCancelledError.
    fun cancel(tag: Any) = forceCancel(tag)

    fun forceCancel(tag: Any) = requests.filter { it.tag == tag }.forEach { it.cancel(true) }

    fun forceCancelAll() = requests.forEach { it.cancel(true) }
}
