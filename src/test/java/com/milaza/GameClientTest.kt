/*
 * Checks that a client aimed at a port with no server reports the failed connect as an error with
 * a non-empty reason.
 */
package com.milaza

import com.milaza.gameclient.GameClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class GameClientTest {
    @Test
    fun reportsAFailedConnectAsError() {
        val events = Recorder()
        val client = GameClient("localhost", freePort(), "/game", Msg::class.java)
        client.setGameMessageListener(events)
        // Sending and disconnecting before connect must record nothing, since the test expects the
        // error to be the first event.
        client.sendMessage(Msg("dropped"))
        client.disconnect()

        client.connect()
        val error = events.next()
        assertEquals("error", error[0])
        assertNotEquals("", error[1])
    }
}
