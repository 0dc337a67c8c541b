package com.caldelio.weighmytruck

import com.caldelio.weighmytruck.services.AzureAPIService
import com.caldelio.weighmytruck.services.WeighMyTruckAPIService
import com.caldelio.weighmytruck.standins.StandIns
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The token calls and the error log, with the app set up by its own Application. */
@RunWith(RobolectricTestRunner::class)
class TokensTest {

    @Before
    fun startStandIns() = StandIns.start()

    /**
     * The WMT API and PDF tokens carry a "Bearer " prefix; the notification token is issued raw.
     */
    private fun issuedBearer(token: String?) =
            token != null && token.startsWith("Bearer ") && token.removePrefix("Bearer ") in StandIns.issuedTokens

    @Test
    fun notificationTokenIsTheRawToken() = runBlocking<Unit> {
        assertTrue(AzureAPIService.getNotificationBearerTokenAsync() in StandIns.issuedTokens)
    }

    @Test
    fun wmtApiTokenIsCachedUntilFiveMinutesBeforeExpiry() = runBlocking<Unit> {
        val token = AzureAPIService.renewBearerToken()!!
        assertTrue(issuedBearer(token.token))
        val minutesLeft = (token.expires.timeInMillis - Calendar.getInstance().timeInMillis) / 60_000.0
        assertTrue(minutesLeft in 54.9..55.0)
        assertFalse(AzureAPIService.shouldSendTokenRequest())
    }

    @Test
    fun pdfTokenIsABearerToken() = runBlocking<Unit> {
        assertTrue(issuedBearer(AzureAPIService.getPDFBearerTokenAsync()))
    }

    @Test
    fun logErrorPostsToTheWmtApiWithItsToken() = runBlocking<Unit> {
        WeighMyTruckAPIService.logError("session-1", 42, "mqtt - test")
        val error = StandIns.errors.last()
        // The bearer token is random, so it is compared with the error's own.
        assertEquals(StandIns.ReceivedError(error.bearerToken, "session-1", 42, "mqtt - test"), error)
        assertTrue(error.bearerToken in StandIns.issuedTokens)
    }
}
