package com.velvelin.app

/** A payment link; a null amount lets the customer choose. */
class LinkInfo(
    val id: String,
    val url: String,
    val amount: Double?,
    val description: String,
    val active: Boolean,
    val paid: Int,
)
