package com.caldelio.weighmytruck

import android.os.Looper.getMainLooper
import com.caldelio.weighmytruck.services.WeighNotificationService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper's work, and waits, until the condition holds or the seconds have passed. */
fun eventually(seconds: Int = 10, condition: () -> Boolean): Boolean {
    repeat(seconds * 20) {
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
    running.observeForever { values += it }
    startNotifications(RuntimeEnvironment.getApplication(), sessionId, catNum, terminal)
    return values
}
