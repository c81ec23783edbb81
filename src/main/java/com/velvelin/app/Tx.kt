package com.velvelin.app

/** A row of the wallet's activity. */
class Tx(
    val id: String,
    val incoming: Boolean,
    val title: String,
    val subtitle: String,
    val amount: Double,
    val fee: Double,
    val status: String,
    val at: String,
)
