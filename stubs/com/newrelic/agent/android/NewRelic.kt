// Stand-in for the New Relic Android agent, which is not served here: a handled exception is logged.
package com.newrelic.agent.android

import android.util.Log

object NewRelic {
    fun recordHandledException(exception: Exception) {
        // Only logs it, unlike the agent.
        Log.w("NewRelic", "Handled exception recorded", exception)
    }
}
