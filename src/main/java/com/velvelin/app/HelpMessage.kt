package com.velvelin.app

/** One message in a ticket's conversation thread. */
class HelpMessage(val fromStaff: Boolean, val author: String, val body: String, val at: String)
