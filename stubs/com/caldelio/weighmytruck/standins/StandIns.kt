// Stand-ins, on localhost, for the servers that the app talks to, at the ports that
// res/values/strings.xml names: the Azure AD token endpoint and the WMT API's error log on the JDK's
// HttpServer, and an MQTT broker (Moquette) with a secure websocket for the app and a plain TCP port,
// 1883, where anyone may publish. Its certificate, for localhost, is made by keytool.
package com.caldelio.weighmytruck.standins

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StandIns {
    data class ReceivedError(val bearerToken: String?, val sessionId: String, val catNum: Int, val message: String)

    /** Access tokens that the token endpoint issued. */
    val issuedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Errors posted to the WMT API, in order. */
    val errors = CopyOnWriteArrayList<ReceivedError>()

    /** The MQTT broker; it takes the app's connection only with an issued token as its password. */
    val broker = Server()

    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val server = HttpServer.create(InetSocketAddress("localhost", 8089), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        startBroker()
        started = true
    }

    private fun startBroker() {
        val keyStore = File("target/broker.p12")
        if (!keyStore.exists()) {
            ProcessBuilder("keytool", "-genkeypair", "-keystore", keyStore.path, "-storepass", "changeit",
                    "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor()
        }
        val config = Properties().apply {
            putAll(mapOf("host" to "localhost", "port" to "1883", "secure_websocket_port" to "8884",
                    "websocket_port" to "disabled", "jks_path" to keyStore.absolutePath,
                    "key_store_type" to "pkcs12", "key_store_password" to "changeit",
                    "key_manager_password" to "changeit", "allow_anonymous" to "true",
                    "allow_zero_byte_client_id" to "true", "persistence_enabled" to "false",
                    "telemetry_enabled" to "false", "netty.epoll" to "false"))
        }
        val authenticator = IAuthenticator { _, _, password -> password != null && String(password) in issuedTokens }
        broker.startServer(MemoryConfig(config), emptyList(), null, authenticator, null)
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod != "POST" -> reply(exchange, 405, "{}")
            path.matches(Regex("/[^/]+/oauth2/v2.0/token")) -> {
                val form = body.split("&").filter { "=" in it }.associate {
                    val (key, value) = it.split("=", limit = 2)
                    key to URLDecoder.decode(value, "UTF-8")
                }
                // Any tenant and any non-blank client id, secret and scope get a token here,
                // unlike Azure AD, which checks them.
                if (form["grant_type"] != "client_credentials" ||
                        listOf("client_id", "client_secret", "scope").any { form[it].isNullOrBlank() }) {
                    reply(exchange, 400, """{"error":"invalid_request"}""")
                } else {
                    val token = UUID.randomUUID().toString()
                    issuedTokens += token
                    reply(exchange, 200, """{"access_token":"$token","expires_in":3600,"ext_expires_in":3600,"token_type":"Bearer"}""")
                }
            }
            path == "/api/errors" -> {
                val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (bearer !in issuedTokens) return reply(exchange, 401, "{}")
                val json = JsonParser.parseString(body).asJsonObject
                val error = ReceivedError(bearer, json["sessionId"].asString, json["catNum"].asInt, json["message"].asString)
                errors += error
                println("WMT API stand-in received $error")
                reply(exchange, 200, "{}")
            }
            else -> reply(exchange, 404, "{}")
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
