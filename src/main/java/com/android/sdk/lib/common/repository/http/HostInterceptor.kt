package com.android.sdk.lib.common.repository.http

import okhttp3.Interceptor
import okhttp3.Response

/** Tells the server which client a request comes from: the client's host key as a header. */
class HostInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val hostKey = request.tag(String::class.java).orEmpty()
        return chain.proceed(if (hostKey.isEmpty()) request else request.newBuilder().header("Host-Key", hostKey).build())
    }
}
