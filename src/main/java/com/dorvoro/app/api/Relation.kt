/*
 * Shared string constants for relation values, inlined at compile time via const.
 */
package com.dorvoro.app.api

object Relation {
    const val SELF = "self"
    const val FRIENDS = "friends"
    const val SENT = "sent"
    const val RECEIVED = "received"
    const val NONE = "none"
}
