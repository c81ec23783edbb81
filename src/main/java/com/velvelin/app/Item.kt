package com.velvelin.app

/** One money movement the gateway follows: a prompt, a transfer or a withdrawal. */
class Item(
    val type: String,
    val id: String,
    val status: String,
    val amount: Double,
    val fee: Double,
    val phone: String,
    val failure: String?,
)
