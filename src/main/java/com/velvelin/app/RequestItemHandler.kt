/*
 * Update callback given to follow; stores each newer item in ui.reqItem.
 */
package com.velvelin.app

class RequestItemHandler(private val activity: MainActivity) : (Item) -> Unit {
    override fun invoke(done: Item) {
        activity.ui.reqItem = done
    }
}
