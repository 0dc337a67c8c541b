package com.caldelio.weighmytruck

import android.os.Looper.getMainLooper
import com.caldelio.weighmytruck.standins.StandIns
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Not a test: runs the app under Robolectric, its host, against the stand-ins (README, "Run the app").
 * The main looper and its clock run in real time; the app's log and each new screen are printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        StandIns.start()
        // The session, CAT number, terminal and run length come from the system properties
        // session, cat, terminal and seconds.
        val controller = launchMainActivity(System.getProperty("session", "session-1"),
                Integer.getInteger("cat", 1), Integer.getInteger("terminal", 1))
        var shown = ""
        val runFor = { millis: Long ->
            repeat((millis / 100).toInt()) {
                // Sleeping 100 ms and then idling 100 ms keeps the looper's clock in step with
                // real time, so its timers fire on time.
                Thread.sleep(100)
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
                if (controller.get().screenText() != shown) {
                    shown = controller.get().screenText()
                    println("SCREEN:\n$shown")
                }
            }
        }
        runFor(Integer.getInteger("seconds", 60) * 1000L)
        controller.pause().stop()
        // Two more seconds let the disconnect finish before destroy.
        runFor(2000)
        controller.destroy()
    }
}
