/*
 * An OkHttp interceptor that checks the device's active network before each request goes down the
 * chain.
 */
package com.caldelio.weighmytruck.interceptors

import android.net.ConnectivityManager
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails the call while the connectivity manager reports no connected network.
 */
class ConnectivityCheckingInterceptor(private val connectivityManager: ConnectivityManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // A null network info also counts as offline, and the IOException fails the call.
        @Suppress("DEPRECATION")
        if (connectivityManager.activeNetworkInfo?.isConnected != true) {
            throw IOException("No network connection")
        }
        return chain.proceed(chain.request())
    }
}
