/*
 * Holds the helpers that both test classes share: Msg as the message type, a free-port finder, and
 * Recorder. Recorder implements both listener interfaces and turns every callback into a list in a
 * blocking queue, which tests drain in order through next.
 */
package com.milaza

import com.milaza.gameclient.ClientSideGameMessageListener
import com.milaza.gameserver.ServerSideGameMessageListener
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.fail

data class Msg(val text: String)

/**
 * Binding port 0 makes the OS pick a port, and use closes the socket at once so the server can
 * bind that port.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * Records the events of either side as lists, such as ["message", playerId, msg], in arrival order.
 */
class Recorder : ServerSideGameMessageListener<Msg>, ClientSideGameMessageListener<Msg> {
    /**
     * This is a thread-safe queue, so callbacks can add events from any thread while a test blocks
     * in next.
     */
    private val events = LinkedBlockingQueue<List<Any>>()

    /**
     * Waits up to 5 seconds, and on timeout poll returns null so fail throws, which fails the test
     * rather than hanging it.
     */
    fun next(): List<Any> = events.poll(5, TimeUnit.SECONDS) ?: fail("no event")

    override fun onConnect(playerId: String) { events.add(listOf("connect", playerId)) }
    /**
     * Reasons are dropped from disconnect events so tests can compare them exactly.
     */
    override fun onDisconnect(playerId: String, serverMessage: String) { events.add(listOf("disconnect", playerId)) }
    override fun onMessage(playerId: String, gameMessage: Msg) { events.add(listOf("message", playerId, gameMessage)) }
    override fun onError(playerId: String, serverMessage: String) { events.add(listOf("error", playerId, serverMessage)) }
    /**
     * The client-side overloads have no playerId, so a client "message" holds the Msg at index 1
     * where a server one holds it at index 2.
     */
    override fun onConnect() { events.add(listOf("connect")) }
    override fun onDisconnect(reason: String) { events.add(listOf("disconnect")) }
    override fun onMessage(message: Msg) { events.add(listOf("message", message)) }
    override fun onError(reason: String) { events.add(listOf("error", reason)) }
}
