package com.caldelio.weighmytruck

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.TextView
import com.caldelio.weighmytruck.services.WeighNotificationService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Runs the main looper's work, and waits, until the condition holds or the seconds have passed. */
fun eventually(seconds: Int = 10, condition: () -> Boolean): Boolean {
    // The default of 10 seconds gives 200 checks 50 ms apart, plus the time spent running the
    // looper.
    repeat(seconds * 20) {
        // idle runs only work already due and never moves the clock, so timers need idleFor.
        shadowOf(getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

fun logged(message: String) = ShadowLog.getLogsForTag("NotificationService").any { it.msg == message }

/** Starts notifications with the app's context, and records each value that running takes. */
fun WeighNotificationService.startRecordingRunning(sessionId: String, catNum: Int, terminal: Int): List<Boolean?> {
    val values = mutableListOf<Boolean?>()
    // Observed before starting, so no value is missed; the observer is never removed, and the list
    // keeps growing.
    running.observeForever { values += it }
    startNotifications(RuntimeEnvironment.getApplication(), sessionId, catNum, terminal)
    return values
}

/** Launches MainActivity as the launcher would, with a session id, CAT number and terminal. */
fun launchMainActivity(sessionId: String, catNum: Int, terminal: Int): ActivityController<MainActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_SESSION_ID, sessionId)
            .putExtra(MainActivity.EXTRA_CAT_NUM, catNum)
            .putExtra(MainActivity.EXTRA_TERMINAL, terminal)
    // setup runs create, start and resume, so notifications are already starting.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The text on MainActivity's screen. */
fun MainActivity.screenText() =
        (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()
