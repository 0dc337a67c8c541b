/*
 * A Retrofit client that posts error logs to the WMT API. Its base URL comes from string resources
 * set at startup. Each post carries the Azure bearer token, which is renewed first whenever
 * AzureAPIService asks for that.
 */
package com.caldelio.weighmytruck.services

import android.content.res.Resources
import com.caldelio.weighmytruck.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

object WeighMyTruckAPIService {
    private lateinit var urlWmtApi: String

    interface WmtApi {
        @POST("api/errors")
        suspend fun logError(@Header("Authorization") token: String, @Body error: ErrorLog)
    }

    data class ErrorLog(
            val sessionId: String,
            val catNum: Int,
            val message: String
    )

    /**
     * Built on first use, when urlWmtApi is read; if setStringResources has not run by then, the
     * lateinit access throws.
     */
    private val service by lazy {
        Retrofit.Builder()
                .baseUrl(urlWmtApi)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WmtApi::class.java)
    }

    /**
     * Must be called before the first request.
     */
    internal fun setStringResources(r: Resources) {
        urlWmtApi = r.getString(R.string.url_wmt_api)
    }

    suspend fun logError(sessionId: String, catNum: Int, message: String) {
        if (AzureAPIService.shouldSendTokenRequest()) {
            AzureAPIService.renewBearerToken()
        }
        // A missing token is sent as an empty Authorization header rather than skipping the call.
        service.logError(AzureAPIService.bearerToken?.token ?: "", ErrorLog(sessionId, catNum, message))
    }
}
