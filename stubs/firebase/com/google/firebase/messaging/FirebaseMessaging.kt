package com.google.firebase.messaging

import java.util.UUID

/**
 * Stand-in for Firebase Cloud Messaging's client, which no registry here serves: hands out this
 * install's registration token, made once.
 */
class FirebaseMessaging private constructor() {

    /** The token, handed to each success listener as soon as it is added. */
    class TokenTask(private val value: String) {
        fun addOnSuccessListener(listener: (String) -> Unit): TokenTask {
            // Runs the listener at once inside the call, unlike Play services, which posts it to
            // the main thread.
            listener(value)
            return this
        }
    }

    val token = TokenTask("stand-in-" + UUID.randomUUID())

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance() = instance
    }
}
