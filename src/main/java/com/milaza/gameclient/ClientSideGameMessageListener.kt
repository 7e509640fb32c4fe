/*
 * Callbacks a GameClient invokes when its socket opens, closes, receives a decoded message or
 * fails.
 */
package com.milaza.gameclient

interface ClientSideGameMessageListener<M> {
    fun onConnect()
    fun onDisconnect(reason: String)
    fun onMessage(message: M)
    fun onError(reason: String)
}
