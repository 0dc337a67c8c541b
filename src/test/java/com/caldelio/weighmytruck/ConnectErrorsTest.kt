package com.caldelio.weighmytruck

import android.os.Build
import android.os.Looper.getMainLooper
import com.caldelio.weighmytruck.models.WmtMqttException
import com.caldelio.weighmytruck.services.WeighNotificationService
import com.caldelio.weighmytruck.standins.StandIns
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** WeighNotificationService's connect on an older Android, and its connect failures, reported to the WMT API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectErrorsTest {

    @Before
    fun startStandIns() = StandIns.start()

    /**
     * With several posts for one session, the latest one counts; the result stays null until one
     * arrives.
     */
    private fun errorFor(sessionId: String) = StandIns.errors.lastOrNull { it.sessionId == sessionId }

    @Test
    fun androidOlderThanSevenStillConnectsOverSecureWebsockets() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is faked only around the constructor and restored before starting, so only
        // choices made at construction see M (API 23).
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        val service = WeighNotificationService(RuntimeEnvironment.getApplication().getString(R.string.url_mqtt))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        val running = service.startRecordingRunning("session-4", 7, 1)
        assertTrue(eventually { true in running })
        service.close()
    }

    @Test
    fun unreachableBrokerIsRetriedFifteenTimesThenReported() {
        // Nothing listens on port 1, so each attempt fails quickly, and the 40-second wait covers
        // all 15 retries.
        val running = WeighNotificationService("localhost:1/mqtt").startRecordingRunning("session-2", 8, 3)

        assertTrue(eventually(seconds = 40) { errorFor("session-2") != null && false in running })
        assertEquals(15, ShadowLog.getLogsForTag("NotificationService").count { it.msg == "Retrying connect..." })
        assertTrue(ShadowLog.getLogsForTag("NewRelic").any { it.throwable is WmtMqttException })
        val error = errorFor("session-2")!!
        assertEquals(8, error.catNum)
        // The message needs the mqtt prefix and the client's reason code in parentheses.
        assertTrue(error.message, error.message.startsWith("mqtt - ") && "(32103)" in error.message)
    }

    @Test
    fun connectHangingFortySecondsIsReported() {
        // The OS accepts the connection into the backlog, but nothing reads or replies, so the
        // connect hangs instead of failing.
        ServerSocket(0, 1, InetAddress.getByName("localhost")).use { silent ->
            val running = WeighNotificationService("localhost:${silent.localPort}/mqtt")
                    .startRecordingRunning("session-3", 9, 4)
            assertTrue(eventually { logged("Connect timer started!") })

            // idleFor advances the main looper's clock, so the 40-second connect timer must not
            // fire at 39 seconds but must fire one second later.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(39))
            assertFalse(logged("Connect timer finished!"))
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))

            assertTrue(eventually { errorFor("session-3") != null && false in running })
            assertEquals(StandIns.ReceivedError(errorFor("session-3")!!.bearerToken, "session-3", 9,
                    "mqtt - hanging on connect"), errorFor("session-3"))
        }
    }
}
