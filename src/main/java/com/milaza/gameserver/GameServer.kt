/*
 * Runs a Javalin WebSocket endpoint that exchanges JSON messages of a single type M with many
 * players, each identified by its session id. The init block registers handlers that keep
 * connectedPlayers matched to the open sessions and pass each event to the listener, if one is
 * set. The send methods find their target sessions in that map. Handlers are bound when the object
 * is built, so start only has to follow. setGameMessageListener can be called at any time, and
 * events before it go unreported.
 */
package com.milaza.gameserver

import io.javalin.Javalin
import io.javalin.embeddedserver.jetty.websocket.WebSocketHandler
import io.javalin.embeddedserver.jetty.websocket.WsSession
import io.javalin.translator.json.JavalinJacksonPlugin
import java.util.concurrent.ConcurrentHashMap

class GameServer<M : Any>(private val port: Int, private val endpoint: String, private val msgType: Class<M>) {

    private var listener: ServerSideGameMessageListener<in M>? = null

    private val app = Javalin.create()

    /**
     * Keyed by session id. An entry is added on connect and removed on close, but an error alone
     * does not remove it.
     */
    private val connectedPlayers = ConcurrentHashMap<String, WsSession>()

    init {
        app.port(port).ws(endpoint) { ws: WebSocketHandler ->
            ws.onConnect { session: WsSession ->
                connectedPlayers[session.id] = session
                listener?.onConnect(session.id)
            }
            ws.onClose { session: WsSession, _: Int, message ->
                connectedPlayers.remove(session.id)
                listener?.onDisconnect(session.id, message)
            }
            ws.onMessage { session: WsSession, message ->
                val msg = JavalinJacksonPlugin.toObject(message, msgType)
                listener?.onMessage(session.id, msg)
            }
            ws.onError { session: WsSession, throwable: Throwable? ->
                listener?.onError(session.id, throwable?.message ?: "")
            }
        }
    }

    fun setGameMessageListener(listener: ServerSideGameMessageListener<in M>) {
        this.listener = listener
    }

    fun start() {
        app.start()
    }

    fun stop() {
        app.stop()
    }

    fun sendMessageToPlayer(playerId: String, message: M) {
        // A playerId that is unknown or already removed is skipped silently.
        connectedPlayers[playerId]?.send(JavalinJacksonPlugin.toJson(message))
    }

    fun sendMessageToAllPlayers(message: M) {
        connectedPlayers.values.forEach { session ->
            session.send(JavalinJacksonPlugin.toJson(message))
        }
    }

    fun sendMessageToAllOtherPlayers(playerId: String, message: M) {
        // filterKeys builds a new map without the sender's entry, so with only one player
        // connected nothing is sent.
        connectedPlayers.filterKeys { it != playerId }.values.forEach { session ->
            session.send(JavalinJacksonPlugin.toJson(message))
        }
    }
}

private inline fun <reified M : Any> createServer(port: Int, endpoint: String) = GameServer(port, endpoint, M::class.java)
