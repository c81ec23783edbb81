/*
 * Holds one chat message; id through at are required, the rest have defaults.
 */
package com.velvelin.app

class Msg(
    val id: Int,
    val from: String,
    val agent: String,
    val body: String,
    val at: String,
    val kind: String = "text",
    val file: String? = null,
    val duration: Int = 0,
    val avatar: String? = null,
    val ai: Boolean = false,
)
