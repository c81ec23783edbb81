package com.velvelin.app

/**
 * A support conversation in the help inbox, with its status and latest preview.
 */
class HelpTicket(
    val number: String,
    val subject: String,
    val category: String,
    val status: String,
    val unread: Boolean,
    val updatedAt: String,
    val preview: String,
)
