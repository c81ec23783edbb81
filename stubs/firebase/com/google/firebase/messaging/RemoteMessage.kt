package com.google.firebase.messaging

/** Stand-in for Firebase's received message: its data, and the notification part if it has one. */
class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
