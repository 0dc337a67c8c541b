/*
 * Before each test, launches MainActivity for session-1, CAT 7 and terminal 2, then waits for the
 * screen to say running. After each test, stops the activity if the test did not, then destroys
 * it. The tests check the broker's client list, that a message published by a separate plain-TCP
 * client reaches the screen, and the unsubscribe, disconnect and close logs.
 */
package com.caldelio.weighmytruck

import com.caldelio.weighmytruck.standins.StandIns
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** MainActivity's weigh notifications against the stand-in broker, through its lifecycle. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Set by stop(), so that finish() does not pause and stop the controller a second time.
     */
    private var stopped = false

    private fun screen() = controller.get().screenText()

    /**
     * The tests expect the app's client to be listed under the session id.
     */
    private fun brokerHasClient() = StandIns.broker.listConnectedClients().any { it.clientID == "session-1" }

    private fun waitUntil(condition: () -> Boolean) = assertTrue(screen(), eventually(condition = condition))

    private fun stop() {
        controller.pause().stop()
        stopped = true
        waitUntil { logged("Disconnected") && "Notifications stopped" in screen() }
    }

    @Before
    fun launch() {
        StandIns.start()
        controller = launchMainActivity("session-1", 7, 2)
        waitUntil { "Notifications running" in screen() }
    }

    @After
    fun finish() {
        if (!stopped) stop()
        if (!controller.get().isDestroyed) controller.destroy()
    }

    @Test
    fun startConnectsWithTheNotificationsToken() {
        assertTrue(screen().startsWith("Notifications running"))
        assertTrue(brokerHasClient())
    }

    @Test
    fun publishedWeighMessageShowsOnTheScreen() {
        MqttClient("tcp://localhost:1883", "scale", MemoryPersistence()).apply {
            connect()
            // The topic is weigh/session/CAT/terminal, matching the launch values, so the app's
            // subscription receives it.
            publish("weigh/session-1/7/2", """{"weight":24500}""".toByteArray(), 1, false)
            disconnect()
            close()
        }
        waitUntil { """Last weigh message: {"weight":24500}""" in screen() }
    }

    @Test
    fun stopUnsubscribesAndDisconnects() {
        stop()
        assertTrue(logged("Successfully unsubscribed from weigh/session-1/7/2!"))
        assertFalse(brokerHasClient())
    }

    @Test
    fun destroyClosesTheClient() {
        stop()
        controller.destroy()
        assertTrue(logged("MqttAndroidClient CLOSED."))
        // The NewRelic stub must record no handled exception across the whole stop and destroy
        // sequence.
        assertTrue(ShadowLog.getLogsForTag("NewRelic").isEmpty())
    }
}
