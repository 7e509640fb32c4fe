/*
 * Wraps an OkHttp WebSocket that carries JSON messages of a single type M between this client and
 * a game server. connect opens the socket and forwards its events to the listener, decoding
 * incoming text into msgType with Jackson. sendMessage encodes with the same mapper. The listener
 * is read when each event fires, so set it before connect or the open event goes unreported.
 */
package com.milaza.gameclient

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class GameClient<M>(private val host: String,
                    private val port: Int,
                    private val endpoint: String,
                    private val msgType: Class<M>) {
    private var listener: ClientSideGameMessageListener<M>? = null

    /**
     * Stays null until connect, so disconnect and sendMessage do nothing before it.
     */
    private var ws: WebSocket? = null

    private val objectMapper = ObjectMapper().registerKotlinModule()

    fun setGameMessageListener(listener: ClientSideGameMessageListener<M>) {
        this.listener = listener
    }

    fun connect() {
        val client = OkHttpClient()

        val request = Request.Builder()
            .url("ws://$host:$port$endpoint")
            .build()

        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                listener?.onConnect()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that Jackson cannot map to msgType throws here, and the listener is not
                // called.
                val message = objectMapper.readValue(text, msgType)

                listener?.onMessage(message)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                listener?.onDisconnect(reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure whose Throwable has no message is reported as an empty string.
                listener?.onError(t.message ?: "")
            }
        })

        // Shutting down the executor stops this client's dispatcher from accepting new calls,
        // while work it has already been given still runs.
        client.dispatcher().executorService().shutdown()
    }

    fun disconnect() = ws?.cancel()

    fun sendMessage(message: M) {
        ws?.send(objectMapper.writeValueAsString(message))
    }
}

private inline fun <reified M> createClient(host: String, port: Int, endpoint: String) = GameClient(host, port, endpoint, M::class.java)
