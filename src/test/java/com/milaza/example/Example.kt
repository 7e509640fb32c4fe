/*
 * Demonstrates the library end to end. The server answers each received word with an
 * acknowledgement to its sender and forwards the word to every other player. Two clients connect,
 * and the first sends every word from the command line. Latches let main wait for both connects
 * and all replies, each for up to 5 seconds, before it disconnects the clients and stops the
 * server.
 */
package com.milaza.example

import com.milaza.gameclient.ClientSideGameMessageListener
import com.milaza.gameclient.GameClient
import com.milaza.gameserver.GameServer
import com.milaza.gameserver.ServerSideGameMessageListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

data class Word(val text: String)

/**
 * Usage: PORT WORD... Starts a server, connects two clients and sends each word from the first.
 */
fun main(args: Array<String>) {
    /**
     * A missing or non-numeric first argument throws here, before anything starts.
     */
    val port = args[0].toInt()
    val server = GameServer(port, "/game", Word::class.java)
    server.setGameMessageListener(object : ServerSideGameMessageListener<Word> {
        override fun onConnect(playerId: String) = println("server: $playerId connected")
        override fun onDisconnect(playerId: String, serverMessage: String) = println("server: $playerId left ($serverMessage)")
        override fun onError(playerId: String, serverMessage: String) = println("server: error from $playerId: $serverMessage")
        override fun onMessage(playerId: String, gameMessage: Word) {
            println("server: $playerId sent $gameMessage")
            // The sender gets "got <word>", and the broadcast below excludes it, so only the other
            // client receives the word itself.
            server.sendMessageToPlayer(playerId, Word("got ${gameMessage.text}"))
            server.sendMessageToAllOtherPlayers(playerId, gameMessage)
        }
    })
    server.start()

    val words = args.drop(1)
    val connected = CountDownLatch(2)
    /**
     * Each word yields one acknowledgement to alice and one forwarded copy to bob, so 3 words need
     * 6 countdowns.
     */
    val received = CountDownLatch(2 * words.size)
    /**
     * The names only label the printed output, and the server assigns its own player ids.
     */
    val clients = listOf("alice", "bob").map { name ->
        GameClient("localhost", port, "/game", Word::class.java).apply {
            setGameMessageListener(object : ClientSideGameMessageListener<Word> {
                override fun onConnect() = println("$name: connected").also { connected.countDown() }
                override fun onDisconnect(reason: String) = println("$name: disconnected ($reason)")
                override fun onMessage(message: Word) = println("$name: got $message").also { received.countDown() }
                override fun onError(reason: String) = println("$name: error $reason")
            })
            connect()
        }
    }
    /**
     * The boolean result is ignored, so after the timeout main goes on even if a client has not
     * connected.
     */
    connected.await(5, TimeUnit.SECONDS)
    /**
     * Every word goes from alice, clients[0].
     */
    words.forEach { clients[0].sendMessage(Word(it)) }
    /**
     * This also proceeds after 5 seconds if some replies never arrive.
     */
    received.await(5, TimeUnit.SECONDS)
    clients.forEach { it.disconnect() }
    server.stop()
}
