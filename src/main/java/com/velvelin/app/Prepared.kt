package com.velvelin.app

import java.io.File

/**
 * A chat message ready for sending: the text, an optional image file, its hash
 * and a note describing the attachment.
 */
class Prepared(
    val message: String,
    val image: File?,             // image to send, or null
    val hash: String,
    val imageNote: String
)
