/*
 * Turns each conversation into one pipe-joined string of id, unread, preview, assignment and
 * typing fields.
 */
package com.velvelin.app

internal object LoadChatSignatureLambda : Function1<List<Convo>, List<String>> {
    override fun invoke(convos: List<Convo>): List<String> = convos.map {
        "${it.id}|${it.unread}|${it.preview}|${it.assignedTo}|${it.assignedActive}|${it.visitorTyping}"
    }
}
