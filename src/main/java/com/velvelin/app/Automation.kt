package com.velvelin.app

/**
 * A WhatsApp post: what an https address returns, every [everyMin] minutes, or for a reminder its
 * own words at [atMin] minutes past midnight on the [days] (bit 0 is Monday; none set is every day).
 */
data class Automation(
    var id: String = UiState.newKey(),
    var name: String = "",
    var url: String = "",
    var header: String = "",
    var messagePath: String = "",
    var template: String = "",
    var imagePath: String = "",
    var overlay: String = "",
    var overlayPos: Int = 2,
    var target: String = "",
    var kind: String = "",
    var app: String = "",
    var everyMin: Int = 60,
    var isReminder: Boolean = false,
    var atMin: Int = 9 * 60,
    var days: Int = 0,
    var enabled: Boolean = true,
    var lastRun: Long = 0,
    var lastHash: String? = null,
    var lastOk: Boolean = true,
    var lastMessage: String = "",
)
