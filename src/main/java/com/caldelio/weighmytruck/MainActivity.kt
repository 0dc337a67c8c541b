/*
 * Reads a session id, CAT number and terminal from the launching Intent, builds a weigh
 * notification service from the MQTT URL resource, and shows the service's running flag and last
 * message in one TextView. Notifications start in onStart and stop in onStop, so they run only
 * while the activity is visible. Observers are added in onCreate and removed in onDestroy, just
 * before the service is closed, and each observer redraws the whole text from current values.
 */
package com.caldelio.weighmytruck

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Observer
import com.caldelio.weighmytruck.services.WeighNotificationService

/**
 * Shows whether weigh notifications run and the last weigh message, for the session id, CAT number
 * and terminal in its Intent's extras.
 */
class MainActivity : Activity() {
    private lateinit var weighNotificationService: WeighNotificationService
    private lateinit var statusView: TextView
    private lateinit var sessionId: String
    private var catNum = 0
    private var terminal = 0

    /**
     * These observers are registered with observeForever, which ignores the activity's lifecycle,
     * so onDestroy removes them through these same references.
     */
    private val showRunning = Observer<Boolean> { showStatus() }
    private val showMessage = Observer<String> { showStatus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras give an empty session id, and 0 for the CAT number and the terminal.
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: ""
        catNum = intent.getIntExtra(EXTRA_CAT_NUM, 0)
        terminal = intent.getIntExtra(EXTRA_TERMINAL, 0)

        statusView = TextView(this)
        setContentView(statusView)

        weighNotificationService = WeighNotificationService(getString(R.string.url_mqtt))
        weighNotificationService.running.observeForever(showRunning)
        weighNotificationService.message.observeForever(showMessage)
        showStatus()
    }

    override fun onStart() {
        super.onStart()
        weighNotificationService.startNotifications(this, sessionId, catNum, terminal)
    }

    override fun onStop() {
        weighNotificationService.stopNotifications(this)
        super.onStop()
    }

    override fun onDestroy() {
        weighNotificationService.running.removeObserver(showRunning)
        weighNotificationService.message.removeObserver(showMessage)
        weighNotificationService.close(this)
        super.onDestroy()
    }

    private fun showStatus() {
        // Comparing with true treats a null value, such as before anything is posted, as stopped.
        val running = weighNotificationService.running.value == true
        statusView.text = "Notifications ${if (running) "running" else "stopped"}\n" +
                "Last weigh message: ${weighNotificationService.message.value ?: "none"}"
    }

    companion object {
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_CAT_NUM = "catNum"
        const val EXTRA_TERMINAL = "terminal"
    }
}
