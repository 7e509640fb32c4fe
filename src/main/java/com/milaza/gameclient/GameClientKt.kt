package com.milaza.gameclient

/**
 * Infers msgType from the type argument. It is private, so it can only be used in this file.
 */
private inline fun <reified M> createClient(host: String, port: Int, endpoint: String) = GameClient(host, port, endpoint, M::class.java)
