// Stand-ins, on localhost, for the servers that the app talks to: the Azure AD token endpoint and the
// WMT API's error log, on the JDK's HttpServer at the port that res/values/strings.xml names.
package com.caldelio.weighmytruck.standins

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StandIns {
    data class ReceivedError(val bearerToken: String?, val sessionId: String, val catNum: Int, val message: String)

    /** Access tokens that the token endpoint issued. */
    val issuedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Errors posted to the WMT API, in order. */
    val errors = CopyOnWriteArrayList<ReceivedError>()

    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val server = HttpServer.create(InetSocketAddress("localhost", 8089), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        started = true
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
