package com.caldelio.weighmytruck

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.TextView
import com.caldelio.weighmytruck.standins.StandIns
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_SESSION_ID, System.getProperty("session", "session-1"))
                .putExtra(MainActivity.EXTRA_CAT_NUM, Integer.getInteger("cat", 1))
                .putExtra(MainActivity.EXTRA_TERMINAL, Integer.getInteger("terminal", 1))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val statusView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        var shown = ""
        val runFor = { millis: Long ->
            repeat((millis / 100).toInt()) {
                Thread.sleep(100)
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
                if (statusView.text.toString() != shown) {
                    shown = statusView.text.toString()
                    println("SCREEN:\n$shown")
                }
            }
        }
        runFor(Integer.getInteger("seconds", 60) * 1000L)
        controller.pause().stop()
        runFor(2000)
        controller.destroy()
    }
}
