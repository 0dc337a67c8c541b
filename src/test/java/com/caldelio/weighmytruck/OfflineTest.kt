/*
 * Removes the active network, then starts notifications and expects the start to fail at the token
 * request: running turns false, no token is issued and no connect is logged.
 */
package com.caldelio.weighmytruck

import android.net.ConnectivityManager
import com.caldelio.weighmytruck.services.WeighNotificationService
import com.caldelio.weighmytruck.standins.StandIns
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** In a JVM of its own, so that AzureAPIService takes this test's ConnectivityManager. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @Test
    fun startNotificationsFailsAtTheTokenRequestWhileOffline() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        // A null active network is what the connectivity check treats as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val running = WeighNotificationService(app.getString(R.string.url_mqtt)).startRecordingRunning("session-1", 7, 2)

        assertTrue(eventually { false in running })
        // The log text is matched exactly, so this must track the service's own wording.
        assertTrue(logged("Failed in startNotitications"))
        assertTrue(StandIns.issuedTokens.isEmpty())
        assertFalse(ShadowLog.getLogsForTag("NotificationService").any { it.msg.startsWith("Connecting") })
    }
}
