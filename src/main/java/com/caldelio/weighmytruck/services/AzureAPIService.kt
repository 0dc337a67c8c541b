/*
 * Fetches OAuth2 access tokens from an Azure AD token endpoint through Retrofit, for three scopes
 * that share one client identity. setStringResources loads the credentials and base URL from
 * string resources, and passConnectivityManager can supply an optional ConnectivityManager. Both
 * must run before anything touches ServiceBuilder, whose values are computed once, on its first
 * access. Each AzureAd call posts a form built from one credential object to a path that holds the
 * directory id. Only the main-API token is cached, in bearerToken, with an early expiry that
 * shouldSendTokenRequest checks.
 */
package com.caldelio.weighmytruck.services

import android.content.res.Resources
import android.net.ConnectivityManager
import com.caldelio.weighmytruck.R
import com.caldelio.weighmytruck.interceptors.ConnectivityCheckingInterceptor
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

object AzureAPIService {
    /**
     * These lateinit fields stay unset until setStringResources runs, and reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var urlAzureTokenApi: String
    private lateinit var clientId: String
    private lateinit var clientInfo: String
    private lateinit var clientSecret: String
    private lateinit var directoryId: String
    private lateinit var grantType: String
    private lateinit var scopeWmtApi: String
    private lateinit var scopeWmtNotifications: String
    private lateinit var scopeWmtPdfApi: String

    /**
     * Holds only the main-API token, already prefixed with "Bearer ". Only renewBearerToken sets
     * it.
     */
    var bearerToken: BearerToken? = null
        private set

    /**
     * Read once, when ServiceBuilder initializes; a manager passed after that does not change the
     * client.
     */
    private var connectivityManager: ConnectivityManager? = null

    /**
     * A nested object initializes on its first access, so these values keep whatever the lateinit
     * fields held at that moment.
     */
    object ServiceBuilder {
        /**
         * A client_info resource that is not an integer, such as "abc", falls back to 1, while "2"
         * stays 2.
         */
        val credentialsApi: AzureCredentialsWmt = AzureCredentialsWmt(
                clientId,
                clientInfo.toIntOrNull() ?: 1,
                clientSecret,
                directoryId,
                grantType,
                scopeWmtApi
        )

        /**
         * Same identity as credentialsApi; only the scope differs, here the PDF API scope.
         */
        val credentialsEmailerApi: AzureCredentialsEmailer = AzureCredentialsEmailer(
                clientId,
                clientInfo.toIntOrNull() ?: 1,
                clientSecret,
                directoryId,
                grantType,
                scopeWmtPdfApi
        )

        /**
         * Same identity again, with the notifications scope.
         */
        val credentialsNotifications: AzureCredentialsNotifications = AzureCredentialsNotifications(
                clientId,
                clientInfo.toIntOrNull() ?: 1,
                clientSecret,
                directoryId,
                grantType,
                scopeWmtNotifications
        )

        /**
         * With a manager, every request passes through ConnectivityCheckingInterceptor before it
         * goes out.
         */
        private val clientWithInterceptor: OkHttpClient = if (connectivityManager != null) {
            OkHttpClient.Builder()
                    .addInterceptor(ConnectivityCheckingInterceptor(connectivityManager!!))
                    .build()
        } else {
            OkHttpClient.Builder().build()
        }

        // Create Retrofit
        private val retrofit = Retrofit.Builder()
                .baseUrl(urlAzureTokenApi)
                .client(clientWithInterceptor)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // Create Service
        fun buildService(): AzureAd = retrofit.create(AzureAd::class.java)
    }

    interface AzureAd {
        /**
         * Default arguments are evaluated on each call, so a caller that passes nothing gets the
         * directory id and form fields from ServiceBuilder.credentialsApi. Because the path begins
         * with "/", Retrofit keeps only the scheme and host of the base URL.
         */
        @FormUrlEncoded
        @POST("/{directory_id}/oauth2/v2.0/token")
        suspend fun getToken(
                @Path("directory_id") directoryId: String = ServiceBuilder.credentialsApi.directoryId,
                @FieldMap credentials: Map<String, String> = CustomGsonConverter.serializeToMap(ServiceBuilder.credentialsApi)
        ): TokenResponse

        @FormUrlEncoded
        @POST("/{directory_id}/oauth2/v2.0/token")
        suspend fun getTokenNotifications(
                @Path("directory_id") directoryId: String = ServiceBuilder.credentialsNotifications.directoryId,
                @FieldMap credentials: Map<String, String> = CustomGsonConverter.serializeToMap(ServiceBuilder.credentialsNotifications)
        ): TokenResponse

        @FormUrlEncoded
        @POST("/{directory_id}/oauth2/v2.0/token")
        suspend fun getTokenPDF(
            @Path("directory_id") directoryId: String = ServiceBuilder.credentialsEmailerApi.directoryId,
            @FieldMap credentials: Map<String, String> = CustomGsonConverter.serializeToMap(ServiceBuilder.credentialsEmailerApi)
        ): TokenResponse
    }

    /**
     * Built on the first token call, which is also what first touches ServiceBuilder.
     */
    private val service by lazy { ServiceBuilder.buildService() }

    /**
     * The fields are nullable because Gson leaves any key missing from the response as null.
     */
    data class TokenResponse(
            @SerializedName("access_token")
            var accessToken: String?,

            @SerializedName("expires_in")
            var expiresIn: Int?,

            @SerializedName("ext_expires_in")
            var extExpiresIn: Int?,

            @SerializedName("token_type")
            var tokenType: String?
    )

    data class AzureCredentialsWmt(
            @SerializedName("client_id")
            val clientId: String,

            @SerializedName("client_info")
            val clientInfo: Int,

            @SerializedName("client_secret")
            val clientSecret: String,

            @Transient
            val directoryId: String,

            @SerializedName("grant_type")
            val grantType: String,

            @SerializedName("scope")
            val scope: String
    )

    data class AzureCredentialsEmailer(
            @SerializedName("client_id")
            val clientId: String,

            @SerializedName("client_info")
            val clientInfo: Int,

            @SerializedName("client_secret")
            val clientSecret: String,

            @Transient
            val directoryId: String,

            @SerializedName("grant_type")
            val grantType: String,

            @SerializedName("scope")
            val scope: String
    )

    data class AzureCredentialsNotifications(
            @SerializedName("client_id")
            val clientId: String,

            @SerializedName("client_info")
            val clientInfo: Int,

            @SerializedName("client_secret")
            val clientSecret: String,

            @Transient
            val directoryId: String,

            @SerializedName("grant_type")
            val grantType: String,

            @SerializedName("scope")
            val scope: String
    )

    /**
     * token includes the "Bearer " prefix, and expires is set five minutes before the lifetime the
     * server reports ends.
     */
    data class BearerToken(
            val token: String,
            val expires: Calendar
    )

    /**
     * Returns the raw notification token without the prefix and caches nothing, so every call
     * makes a network request.
     */
    suspend fun getNotificationBearerTokenAsync(): String? {
        println("Getting token.....")
        val tokenResponse = service.getTokenNotifications()
        println("Got token!")
        return tokenResponse.accessToken
    }

    /**
     * Fetches a fresh PDF token on each call and returns it with the "Bearer " prefix for an
     * Authorization header.
     */
    suspend fun getPDFBearerTokenAsync(): String {
        return "Bearer ${service.getTokenPDF().accessToken}"
    }

    suspend fun renewBearerToken(): BearerToken? {
        println("Getting token.....")
        val tokenResponse = service.getToken()
        val token = tokenResponse.accessToken
        val expiresInSeconds = tokenResponse.expiresIn
        val calendarExpires = Calendar.getInstance()
        // expires_in must be present. For 3600 seconds requested at 10:00, the expiry becomes
        // 11:00, and then 10:55 after the next step.
        calendarExpires.add(Calendar.SECOND, expiresInSeconds!!)

        //  Subtract 5 minutes from the expiry time
        calendarExpires.add(Calendar.MINUTE, -5)

        println("Got token!")

        // If the response lacks a token, the previous bearerToken is kept and returned, and it may
        // be null.
        if (token != null) {
            bearerToken = BearerToken("Bearer $token", calendarExpires)
        }

        return bearerToken
    }

    /**
     * Must run before ServiceBuilder or service is first used, since their initializers read these
     * fields.
     */
    internal fun setStringResources(r: Resources) {
        clientId = r.getString(R.string.azure_client_id)
        clientInfo = r.getString(R.string.azure_client_info)
        clientSecret = r.getString(R.string.azure_client_secret)
        directoryId = r.getString(R.string.azure_directory_id)
        grantType = r.getString(R.string.azure_grant_type)
        scopeWmtApi = r.getString(R.string.scope_wmt_api)
        scopeWmtNotifications = r.getString(R.string.scope_wmt_notifications)
        scopeWmtPdfApi = r.getString(R.string.scope_wmt_pdf_api)
        urlAzureTokenApi = r.getString(R.string.url_azure_token_api)
    }

    fun shouldSendTokenRequest(): Boolean {
        // True when no token is cached or its early expiry has already passed; for example, an
        // expiry of 10:55 checked at 10:56 gives true.
        return bearerToken?.expires?.before(Calendar.getInstance()) ?: true
    }

    fun passConnectivityManager(cm: ConnectivityManager) {
        // Call this before the first token request so that the interceptor is installed.
        connectivityManager = cm
    }
}
