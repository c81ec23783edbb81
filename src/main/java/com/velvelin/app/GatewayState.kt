package com.velvelin.app

/** The wallet as the gateway last reported it. */
class Gateway(
    val ready: Boolean,
    val wallet: Double,
    val pinSet: Boolean,
    val withdrawPhone: String?,
    val withdrawNetwork: String?,
    val withdrawName: String?,
    val collectPercent: Double,
    val payoutPercent: Double,
    val payoutFlat: Double,
    val dailyLimit: Double,
    val todayOut: Double,
    val minWithdraw: Double,
    val todayNet: Double,
    val todayCount: Int,
    val monthNet: Double,
    val transactions: List<Tx>,
    val links: List<LinkInfo>,
)
