package com.milaza.gameserver

/**
 * Infers msgType from the type argument. It is private, so it can only be used in this file.
 */
private inline fun <reified M : Any> createServer(port: Int, endpoint: String) = GameServer(port, endpoint, M::class.java)
