/*
 * Callbacks a GameServer invokes, each given the session id of the player the event concerns.
 */
package com.milaza.gameserver

interface ServerSideGameMessageListener<M> {
    fun onConnect(playerId: String)
    fun onDisconnect(playerId: String, serverMessage: String)
    fun onMessage(playerId:String, gameMessage: M)
    fun onError(playerId: String, serverMessage: String)
}
