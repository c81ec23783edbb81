package com.velvelin.app

import org.junit.Test

/**
 * The start command: MainActivity under Robolectric, pointed at the stand-in server. Prints the
 * words on screen and writes target/start.png; with -Dlink=true it then links with the printed
 * code and does the same for the next screen (target/linked.png).
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        launch(linked = false)
        println(screenText())
        shot("start", "target")
        // Only the exact text "true" runs the linking step; otherwise the run ends at the first
        // screen.
        if (System.getProperty("link") == "true") {
            type("1234 5678", server.pairingCode)
            tap("Link phone")
            settle()
            println("\n" + screenText())
            shot("linked", "target")
        }
    }
}
