/*
 * Reloads the chat through loadChat whatever the reply holds, errors included.
 */
package com.velvelin.app

internal class ChatScreenLoadLambda(private val activity: MainActivity) : Function1<Remote.Reply, Unit> {
    override fun invoke(reply: Remote.Reply) {
        loadChat(activity, false)
    }
}
