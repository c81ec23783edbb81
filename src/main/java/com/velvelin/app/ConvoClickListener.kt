package com.velvelin.app

import android.view.View
import kotlin.jvm.internal.Ref

// Forwards a click on an agent row to the handler in ChatUi.kt, with everything it captured.
internal class ConvoClickListener(
    private val on: Boolean,
    private val activity: MainActivity,
    private val agent: Agent,
    private val ref: Ref.ObjectRef<*>,
    private val convo: Convo,
) : View.OnClickListener {
    /**
     * The clicked row view is passed on with the captured values, so one listener serves each row.
     */
    override fun onClick(view: View) {
        convoAgentRowClick(on, activity, agent, ref, convo, view)
    }
}
