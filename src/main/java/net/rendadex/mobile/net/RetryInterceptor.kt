/*
 * Resends a request while the response is unsuccessful, closing each failed response, up to
 * retries extra attempts. With retries set to 2, at most three calls happen.
 */
package net.rendadex.mobile.net

import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor(val retries: Int): Interceptor
{
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        var tries = 0
        while(!response.isSuccessful && tries < retries) {
            tries++
            response.close()
            response = chain.proceed(request)
        }

        return response
    }
}
