/*
 * Exposes a fixed version number and a channel string derived from a constant.
 */
package com.selterex.app.global

object BuildChannel {
    val version = 3

    val channel: String
        get() {
            val internalChannel = "kc"
            return if (internalChannel.contains("_")) "c" else internalChannel
        }
}
