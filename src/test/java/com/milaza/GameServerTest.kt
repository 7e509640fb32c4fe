/*
 * Runs a real GameServer on a fresh free port and connects real GameClients to it as Players,
 * checking that it tracks players, receives and rejects input, and routes messages to one player,
 * to all players or to all others. Server callbacks go to one shared Recorder and each Player has
 * its own, so each assertion reads the next event from a single side. Players are created one at a
 * time, and each constructor takes the server's next event as its connect. Any other pending
 * server event would therefore be misread as a player id.
 */
package com.milaza

import com.milaza.gameclient.GameClient
import com.milaza.gameserver.GameServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class GameServerTest {
    /**
     * JUnit Jupiter creates a new instance for each test method by default, so each test gets its
     * own port and server.
     */
    private val port = freePort()
    private val server = GameServer(port, "/game", Msg::class.java)
    private val events = Recorder()

    /** A client connected to the server, with the playerId the server gave it. */
    inner class Player {
        val events = Recorder()
        val client = GameClient("localhost", port, "/game", Msg::class.java).apply { setGameMessageListener(events); connect() }
        // The server's next event must be this player's ["connect", playerId], so index 1 is the
        // id the server assigned.
        val id = this@GameServerTest.events.next()[1] as String
        // Inside the inner class, events resolves to the Player's own recorder, whose connect
        // event carries no id.
        init { assertEquals(listOf("connect"), events.next()) }
    }

    @BeforeEach
    fun start() {
        server.setGameMessageListener(events)
        server.start()
    }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun tracksPlayersUntilTheyLeave() {
        val a = Player()
        val b = Player()
        a.client.disconnect()
        // Recorder drops the server message, so a departure compares as just ["disconnect", id].
        assertEquals(listOf("disconnect", a.id), events.next())
        server.sendMessageToAllPlayers(Msg("still here"))
        assertEquals(listOf("message", Msg("still here")), b.events.next())
    }

    @Test
    fun receivesMessagesAndReportsUndecodableOnes() {
        val a = Player()
        a.client.sendMessage(Msg("hi"))
        assertEquals(listOf("message", a.id, Msg("hi")), events.next())

        // A bare OkHttp socket sends text that is not an encoded Msg, and its listener ignores
        // every callback.
        OkHttpClient().newWebSocket(Request.Builder().url("ws://localhost:$port/game").build(), object : WebSocketListener() {})
            .send("not a message")
        // The raw socket's connect arrives first, and its id is the one the error must carry.
        val id = events.next()[1]
        val error = events.next()
        assertEquals(listOf("error", id), error.take(2))
        assertNotEquals("", error[2])
    }

    @Test
    fun sendsToOnePlayer() {
        val a = Player()
        val b = Player()
        server.sendMessageToPlayer(a.id, Msg("for a"))
        // An unknown id must neither throw nor reach a or b, because each one's next event is
        // checked to be its own message.
        server.sendMessageToPlayer("unknown", Msg("for nobody"))
        server.sendMessageToPlayer(b.id, Msg("for b"))
        assertEquals(listOf("message", Msg("for a")), a.events.next())
        assertEquals(listOf("message", Msg("for b")), b.events.next())
    }

    @Test
    fun sendsToAllPlayers() {
        val players = listOf(Player(), Player())
        server.sendMessageToAllPlayers(Msg("all"))
        players.forEach { assertEquals(listOf("message", Msg("all")), it.events.next()) }
    }

    @Test
    fun sendsToAllOtherPlayers() {
        val a = Player()
        val b = Player()
        server.sendMessageToAllOtherPlayers(a.id, Msg("not for a"))
        // Because "for a" is a's first event, the earlier broadcast to others did not reach a
        // first.
        server.sendMessageToPlayer(a.id, Msg("for a"))
        assertEquals(listOf("message", Msg("for a")), a.events.next())
        assertEquals(listOf("message", Msg("not for a")), b.events.next())
    }

    @Test
    fun stopDisconnectsEveryPlayer() {
        val players = listOf(Player(), Player())
        server.stop()
        // After the server stops, each client's next event is a bare disconnect.
        players.forEach { assertEquals(listOf("disconnect"), it.events.next()) }
    }
}
