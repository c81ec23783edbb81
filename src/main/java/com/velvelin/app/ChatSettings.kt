/*
 * Holds read-only chat settings; only the three AI fields have defaults, so callers must supply
 * the rest.
 */
package com.velvelin.app

class ChatSettings(
    val enabled: Boolean, val title: String, val greeting: String,
    val color: String, val offlineMessage: String, val origins: String,
    // AI replies; off by default.
    val aiEnabled: Boolean = false, val aiPrompt: String = "", val aiName: String = "Assistant")
