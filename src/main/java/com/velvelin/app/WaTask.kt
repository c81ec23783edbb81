package com.velvelin.app

import android.content.Intent
import java.io.File

/**
 * مهمّة إرسال واحدة.
 */
class WaTask(
    val id: Int,
    val kind: String,
    val target: String,
    val message: String,
    val onDone: (Boolean, String?) -> Unit,
) {
    var image: File? = null
    var shareIntent: Intent? = null
    // مهمّة «فتح القفل فقط» (لا تُرسل).
    var unlockOnly: Boolean = false
    // هدف جاهز يُقدَّم على target.
    var resolved: String? = null
    // اسم التطبيق الهدف عند تعدّد تثبيتات واتساب.
    var app: String = ""

    var tries = 0

    var intent: Intent? = null
    var sharing: Boolean = false

    /** الهدف الجاهز إن وُجد وإلا target، بلا مسافات في الطرفين. */
    fun groupName(): String = (resolved ?: target).trim()
}
