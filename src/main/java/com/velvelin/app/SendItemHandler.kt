/*
 * Update callback given to follow; stores each newer item in ui.sendItem.
 */
package com.velvelin.app

class SendItemHandler(private val activity: MainActivity) : (Item) -> Unit {
    override fun invoke(item: Item) {
        activity.ui.sendItem = item
    }
}
