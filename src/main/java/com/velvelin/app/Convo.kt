package com.velvelin.app

/** A website visitor's conversation in the chat inbox. */
class Convo(
    val id: String,
    val name: String,
    val email: String,
    val page: String,
    val preview: String,
    val unread: Int,
    val status: String,
    val assignedTo: String?,
    val assignedName: String?,
    val at: String,
    val mine: Boolean,
    val avatar: String,
    val assignedAvatar: String?,
    val assignedActive: Boolean,
    val seenByVisitor: Int,
    val visitorTyping: Boolean,
)
