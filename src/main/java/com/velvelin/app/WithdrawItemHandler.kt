/*
 * Update callback given to follow; stores each newer item in ui.wdItem.
 */
package com.velvelin.app

class WithdrawItemHandler(private val activity: MainActivity) : (Item) -> Unit {
    override fun invoke(item: Item) {
        activity.ui.wdItem = item
    }
}
