/*
 * OkHttp interceptor that adds the account's session headers and an MFA flag to each outgoing
 * request. It then passes any X-Session-Id in the response back to the account through
 * updateSessionId.
 */
package net.rendadex.mobile.net

import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.util.Logger
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject

class CloudHeaderInterceptor: Interceptor, KoinComponent
{
    companion object {
        private val log = Logger(CloudHeaderInterceptor::class.java.simpleName)
    }

    // Resolved lazily through Koin, so the account is looked up on first interception rather than
    // at construction.
    private val cloudAccount: Lazy<CloudAccount> = inject()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        log.d("Intercepted - getting session headers")
        for ((key, value) in cloudAccount.value.getSessionHeaders())
            builder.addHeader(key, value)

        // Ask Cloud to return an MFA challenge when MFA is required
        builder.addHeader("X-MFA-E", "true")

        val response = chain.proceed(builder.build())
        response.header("X-Session-Id")?.let {
            cloudAccount.value.updateSessionId(it)
        }
        return response
    }
}
