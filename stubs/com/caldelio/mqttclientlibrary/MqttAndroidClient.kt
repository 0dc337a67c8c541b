// Stand-in for the maker's Android MQTT client library, which can't be had here. It hands on to
// Paho's MqttAsyncClient and, like the Android client, delivers the action listeners' callbacks on
// the main thread, with tokens whose client is this one.
package com.caldelio.mqttclientlibrary

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttClientPersistence
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient private constructor(private val client: MqttAsyncClient) : IMqttAsyncClient by client {

    constructor(context: Context, serverURI: String, clientId: String?, persistence: MqttClientPersistence = MemoryPersistence()) :
            this(MqttAsyncClient(serverURI, clientId, persistence))

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var registered = true

    /** Stops delivering this client's callbacks. */
    fun unregisterResources() {
        registered = false
        client.setCallback(null)
    }

    private fun onMain(listener: IMqttActionListener?) = object : IMqttActionListener {
        private fun ours(token: IMqttToken?) = token?.let {
            object : IMqttToken by it {
                override fun getClient(): IMqttAsyncClient = this@MqttAndroidClient
            }
        }

        override fun onSuccess(token: IMqttToken?) {
            if (registered) mainHandler.post { listener?.onSuccess(ours(token)) }
        }

        override fun onFailure(token: IMqttToken?, exception: Throwable?) {
            if (registered) mainHandler.post { listener?.onFailure(ours(token), exception) }
        }
    }

    override fun connect(options: MqttConnectOptions?, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
            client.connect(options, userContext, onMain(callback))

    override fun subscribe(topic: String?, qos: Int, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
            client.subscribe(topic, qos, userContext, onMain(callback))

    override fun unsubscribe(topic: String?, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
            client.unsubscribe(topic, userContext, onMain(callback))

    override fun disconnect(userContext: Any?, callback: IMqttActionListener?): IMqttToken =
            client.disconnect(userContext, onMain(callback))
}
