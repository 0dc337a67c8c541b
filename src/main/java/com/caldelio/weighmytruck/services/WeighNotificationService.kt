/*
 * Keeps one MQTT subscription per weighing session over a secure WebSocket connection and passes
 * incoming payloads and subscription state to observers through LiveData. startNotifications
 * fetches a bearer token off the main thread, builds connect options and connects. A successful
 * connect subscribes, and a successful subscribe sets running to true. A failed connect is retried
 * after a one-second pause, up to 15 times, while a 40-second countdown timer on the main thread
 * tears down a connect that hangs. stopNotifications unsubscribes and then disconnects; the
 * failure and stop paths end in destroy, which drops the client and options and marks the state
 * cleared.
 */
package com.caldelio.weighmytruck.services

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caldelio.mqttclientlibrary.MqttAndroidClient
import com.caldelio.weighmytruck.models.WmtMqttException
import com.newrelic.agent.android.NewRelic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class WeighNotificationService(urlMqtt: String) {

    /**
     * Created once and changed in place: setupOptions configures it, and each successful connect
     * applies the same instance to the client.
     */
    private val disconnectedBufferOptions by lazy {DisconnectedBufferOptions() }

    /**
     * destroy sets this to null, so the next startNotifications builds a new client and registers
     * the callback again.
     */
    private var mqttClient: MqttAndroidClient? = null
    /**
     * Null until the bearer token arrives and again after destroy.
     */
    private var mqttConnectOptions: MqttConnectOptions? = null
    private val serverUri = "wss://$urlMqtt"

    /**
     * Set to true only after a subscribe is confirmed; destroy posts false and then null, so
     * observers see a stop and then a reset.
     */
    private val _running = MutableLiveData<Boolean>()
    val running: LiveData<Boolean>
        get() = _running

    /**
     * Holds the latest non-empty payload text; destroy resets it to null.
     */
    private val _message = MutableLiveData<String>()
    val message: LiveData<String>
        get() = _message


    /**
     * Built as weigh/<session>/<catNum>/<terminal>, for example session abc, catNum 7, terminal 2
     * gives weigh/abc/7/2; close does nothing while it is blank.
     */
    private var topic: String? = null
    private var session: String? = null                         // session guid
    private var catNum: Int = 0                                 // cat number

    /**
     * Topics whose subscribe succeeded; unsubscribeAll walks this set during a permanent close.
     */
    private var subscriptions = HashSet<String?>()      // hashset of message topics
    /**
     * Reset to NO by every start and set to COMPLETED by destroy, so stopNotifications acts at
     * most once per start.
     */
    private var cleared = NO                                    // NO = not cleared, IN_PROGRESS = clearing, COMPLETED = cleared
    private var connectTimer: CountDownTimer? = null
    /**
     * Tells start and stop whether the existing timer must be cancelled first.
     */
    private var connectTimerIsRunning = false
    /**
     * Failed connect attempts since the last success or destroy; the limit is checked in connect's
     * onFailure.
     */
    private var connectRetries = 0
    /**
     * Set and checked only in close, so later close calls return at once.
     */
    private var closed = false

    //////////////////////////////////////////
    // Closes the mqtt client permanently.
    internal fun close(context: Context? = null) {

        if (closed)
            return

        if (topic.isNullOrBlank())
            return

        // If the client was already destroyed, a new one with memory persistence is made only so
        // destroy(true) has a client to close; with no context, destroy runs on null.
        if (mqttClient == null) {
            if (context != null) {
                mqttClient = MqttAndroidClient(context, serverUri, session, MemoryPersistence())
            }
        }

        // Errors from the connection check or from unsubscribing are swallowed so the permanent
        // teardown below still runs.
        try {
            if (mqttClient?.isConnected == true) {
                Log.d(TAG, "Force closing...")
                unsubscribeAll()
            }
        } catch (e: Exception) {
        }

        destroy(true)

        closed = true

        Log.d(TAG, "MqttAndroidClient CLOSED.")
    }

    //////////////////////////////////////////
    // Starts the mqtt service.
    internal fun startNotifications(context: Context, sessionId: String, catNum: Int, terminal: Int) {

        // Only a connected client blocks a new start; a client that exists but is still connecting
        // passes this check.
        if (mqttClient?.isConnected == true) {
            Log.d(TAG, "mqttClient already running.")
            return
        }

        cleared = NO

        // An existing client is reused as it is, and its callback is set only when the client is
        // created.
        if (mqttClient == null) {
            mqttClient = MqttAndroidClient(context, serverUri, sessionId)
            setupCallback()
        }

        this.session = sessionId
        topic = "weigh/$sessionId/$catNum/$terminal"
        this.catNum = catNum

        Log.d(TAG, "Getting bearer token to start notifications.")
        // runCatching turns a failed token request into a failure result, which goes to destroy
        // instead of escaping the coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { AzureAPIService.getNotificationBearerTokenAsync() }
            }
            if (result.isSuccess) {
                val token = result.getOrThrow()
                Log.d(TAG, "Got bearer token to start notifications.")
                // Options must be set before connect, because connect passes mqttConnectOptions to
                // the client.
                setupOptions(token)
                connect(context)
            }
            if (result.isFailure) {
                Log.d(TAG, "Failed in startNotitications")
                destroy(false)
            }
        }
    }

    //////////////////////////////////////////
    // Stops the mqtt service.
    internal fun stopNotifications(context: Context) {

        // A second call, or a call after any destroy, returns here.
        if (cleared != NO) {
            Log.d(TAG, "Already cleared.")
            return
        }

        cleared = IN_PROGRESS

        // A disconnected client only needs releasing; a null client means there is nothing to
        // stop, so the state is marked completed directly.
        if (mqttClient?.isConnected == false) {
            destroy(false)
            return
        } else if (mqttClient?.isConnected == null) {
            cleared = COMPLETED
            return
        }

        Log.d(TAG, "Unsubscribing from $topic...")
        // Both outcomes go on to disconnect, so the teardown continues even if the unsubscribe
        // fails.
        mqttClient?.unsubscribe(topic, context, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                subscriptions.remove(topic)
                Log.d(TAG, "Successfully unsubscribed from $topic!")
                disconnect(context, asyncActionToken?.client)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.d(TAG, "Failed to unsubscribe from $topic...")
                disconnect(context, asyncActionToken?.client)
            }
        })
    }

    //////////////////////////////////////////
    private fun connect(context: Context, mqttClientOverride: IMqttAsyncClient? = null) {

        Log.d(TAG, "Connecting to $serverUri...")

        // Called on every attempt, retries included, so each attempt restarts the 40-second hang
        // window.
        startConnectTimer()

        // try the inputted mqtt client, otherwise use local one
        (mqttClientOverride ?: mqttClient)?.connect(
            mqttConnectOptions, context,
        object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {

                    // A success stops the hang timer and resets the retry count for any later
                    // connect.
                    stopConnectTimer()
                    connectRetries = 0

                    // reset buffer
                    mqttClient?.setBufferOpts(disconnectedBufferOptions)

                    subscribe(context, asyncActionToken?.client)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {

                    Log.d(TAG, "Failed to connect to $serverUri")
                    Log.d(TAG, "Reason: $exception")

                    // connectRetries starts at 0 and rises before each retry, so up to 15 retries,
                    // 16 attempts in all, happen before giving up.
                    if (connectRetries < 15) {
                        retryConnection(context)
                    } else {

                        stopConnectTimer()

                        // Error reporting runs in the background; its own failures are recorded
                        // and do not delay destroy.
                        CoroutineScope(Dispatchers.IO).launch {
                            withContext(Dispatchers.IO) {
                                try {
                                    NewRelic.recordHandledException(WmtMqttException(exception.toString()))
                                    WeighMyTruckAPIService.logError(session ?: "", catNum, "mqtt - $exception")
                                } catch (ex: Exception) {
                                    NewRelic.recordHandledException(ex)
                                }
                            }
                        }

                        Log.d(TAG, "Couldn't connect successfully.")

                        destroy(false)
                    }
                }
            }
        )
    }

    //////////////////////////////////////////
    private fun destroy(permanent: Boolean = false) {

        // call when stopping service permanently
        if (permanent) {
            // A permanent stop closes the client.
            try {
                mqttClient?.close()
            } catch (e: Exception) {
                NewRelic.recordHandledException(e)
            }
        }

        // call when stopping service temporarily
        else {
            try {
                // A temporary stop only unregisters the client's resources before the reference is
                // dropped.
                mqttClient?.unregisterResources()
            } catch (e: Exception) {
                NewRelic.recordHandledException(e)
            }
        }

        mqttClient = null
        mqttConnectOptions = null

        connectRetries = 0

        // LiveData values are set on the main thread; false is posted before null so observers see
        // the stop.
        CoroutineScope(Dispatchers.Main).launch {
            _message.value = null
            _running.value = false
            _running.value = null
        }

        // Stopping the timer keeps a pending hang timeout from calling destroy again later.
        stopConnectTimer()

        cleared = COMPLETED // marks as cleared so stopNotifications skips it
    }

    //////////////////////////////////////////
    private fun disconnect(context: Context, mqttClientOverride: IMqttAsyncClient? = null) {

        Log.d(TAG, "Disconnecting from $serverUri...")

        // Automatic reconnect is switched off in the stored options before a deliberate
        // disconnect.
        mqttConnectOptions?.isAutomaticReconnect = false

        try {
            // try the inputted mqtt client, otherwise use local one
            (mqttClientOverride ?: mqttClient)?.disconnect(context, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.i(TAG, "Disconnected")
                    destroy(false)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to disconnect from $serverUri...")
                    // When a graceful disconnect fails, the token's client is disconnected
                    // forcibly, and destroy runs either way.
                    asyncActionToken?.client?.disconnectForcibly()
                    destroy(false)
                }
            })
        } catch (e: Exception) {
            // A synchronous exception also ends in destroy, so each disconnect path releases the
            // client.
            NewRelic.recordHandledException(e)
            Log.d(TAG, "Failed to disconnect from $serverUri...")
            destroy(false)
        }
    }

    //////////////////////////////////////////
    private fun retryConnection(context: Context) {

        // Blocks the thread that delivered the failure callback for one second on every retry.
        Thread.sleep(1000)  // pause 1 second between connection attempts

        Log.d(TAG, "Retrying connect...")

        // Raised before connecting again, so the next onFailure compares the updated count with
        // the limit.
        connectRetries++
        connect(context)
    }

    //////////////////////////////////////////
    private fun subscribe(context: Context, mqttClientOverride: IMqttAsyncClient? = null) {

        Log.d(TAG, "Subscribing to $topic...")

        // try the inputted mqtt client, otherwise use local one
        (mqttClientOverride ?: mqttClient)?.subscribe(topic, 1, context, object : IMqttActionListener {

            override fun onSuccess(asyncActionToken: IMqttToken?) {
                // running turns true only once the broker confirms the subscription.
                subscriptions.add(topic)
                Log.d(TAG, "Successfully subscribed to $topic!")
                CoroutineScope(Dispatchers.Main).launch {
                    _running.value = true
                }
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.d(TAG, "Failed to subscribe to $topic...")
                // A failed subscribe disconnects, and that path ends in destroy.
                disconnect(context, asyncActionToken?.client)
            }
        })
    }

    //////////////////////////////////////////
    private fun setupCallback() {

        // The callback is attached only to the client built in startNotifications, not to the one
        // close may create.
        mqttClient?.setCallback(object : MqttCallbackExtended {

            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                Log.i(TAG, "Connected! to $serverURI")
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {

                Log.i(TAG, buildString {
                    append("Incoming message:")
                    append("\nTopic: ")
                    append(topic)
                    append("\nMessage: ")
                    append(message)
                })

                // Empty or null payloads are logged but not forwarded to observers.
                if (message != null && message.toString().isNotEmpty()) {
                    CoroutineScope(Dispatchers.Main).launch {
                        _message.value = message.toString()
                    }
                }
            }

            override fun connectionLost(cause: Throwable?) {
                Log.i(TAG, "Connection lost :[ ${cause?.message}")
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {

            }
        })
    }

    //////////////////////////////////////////
    private fun setupOptions (token: String?) {

        // Rebuilt on every start, with the fresh bearer token as the password.
        mqttConnectOptions = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
            isCleanSession = true
            userName = USERNAME
            password = token?.toCharArray()
        }

        // Up to 100 messages are kept in memory while disconnected, dropping the oldest when full;
        // these take effect in connect's onSuccess.
        disconnectedBufferOptions.apply {
            isBufferEnabled = true
            bufferSize = 100
            isPersistBuffer = false
            isDeleteOldestMessages = true
        }

        Log.d(TAG, "Set up mqttConnectOptions.")
    }

    //////////////////////////////////////////
    private fun startConnectTimer() {

        // CountDownTimer needs a Looper thread, so the timer is created and started on the main
        // dispatcher.
        MainScope().launch {

            // Created only when none exists; onFinish and stopConnectTimer set it to null so the
            // next start makes a new one.
            if (connectTimer == null) {
                // Runs 40000 ms with a tick every 1000 ms, so about 40 progress logs before
                // onFinish.
                connectTimer = object : CountDownTimer(40000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        Log.d(TAG, "$millisUntilFinished more milliseconds to connect...")
                    }

                    override fun onFinish() {

                        Log.d(TAG, "Connect timer finished!")

                        // Timer state is cleared first, so a later connect attempt starts a new
                        // timer.
                        connectTimerIsRunning = false
                        connectTimer = null

                        CoroutineScope(Dispatchers.IO).launch {
                            withContext(Dispatchers.IO) {
                                try {
                                    NewRelic.recordHandledException(WmtMqttException("hanging on connect"))
                                    try {
                                        WeighMyTruckAPIService.logError(session ?: "", catNum, "mqtt - hanging on connect")
                                    } catch (ex: Exception) {
                                        NewRelic.recordHandledException(ex)
                                    }
                                } catch (e: Exception) {
                                    NewRelic.recordHandledException(e)
                                }
                            }
                        }

                        Log.d(TAG, "Couldn't connect successfully.")

                        destroy(false)
                    }
                }
            }

            // A timer that is already running is cancelled and started again, which resets the
            // 40-second window.
            if (connectTimerIsRunning) {
                connectTimer?.cancel()
            }

            connectTimer?.start()
            Log.d(TAG, "Connect timer started!")
            connectTimerIsRunning = true
        }
    }

    //////////////////////////////////////////
    private fun stopConnectTimer() {

        // Runs on the main thread like startConnectTimer, so the timer fields are changed only
        // there.
        MainScope().launch {

            if (connectTimerIsRunning) {
                connectTimer?.cancel()
                Log.d(TAG, "Connect timer canceled!")
                connectTimerIsRunning = false
                connectTimer = null
            }
        }
    }

    //////////////////////////////////////////
    private fun unsubscribeAll() {

        // Returns only for an existing client that is disconnected; with a null client the loop
        // still runs and empties the set without any network call.
        if (mqttClient?.isConnected == false)
            return

        // iterate over a copy since entries are removed inside the loop
        subscriptions.toList().forEach {
            try {
                mqttClient?.unsubscribe(it)
                // The entry is removed once the unsubscribe is issued, without waiting for
                // confirmation; a topic whose call throws stays in the set and the loop goes on.
                subscriptions.remove(it)
            } catch (e: Exception) {
                Log.d(TAG, "MMMMMMMMMM")
            }
        }
    }

    companion object {
        private const val TAG = "NotificationService"

        private const val USERNAME = "WMT-App-Android"

        /**
         * Only equality with NO is tested, so these values only need to differ from each other.
         */
        private const val NO = 0
        private const val IN_PROGRESS = 1
        private const val COMPLETED = 3
    }
}
