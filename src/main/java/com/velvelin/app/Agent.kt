package com.velvelin.app

/** A team member's phone that answers the chat. */
class Agent(
    val deviceId: String,
    val name: String,
    val role: String,
    val available: Boolean,
    val online: Boolean,
    val open: Int,
    val avatar: String?,
)
