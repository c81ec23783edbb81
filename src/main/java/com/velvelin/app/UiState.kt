/*
 * Holds the app's screen state as plain mutable fields, grouped by screen: phone linking, home and
 * settings, money requests, sends, withdrawals, the chat list and open conversation, microphone,
 * presence cache, chat settings, invites, onboarding and help. No field is synchronized or
 * validated, so callers read and assign them directly. Each of the three money forms gets its own
 * random key from newKey when the holder is built.
 */
package com.velvelin.app

import java.util.HashMap
import java.util.HashSet
import java.util.UUID

/** All mutable screen state in one holder. */
class UiState {
    var pendingMic = false
    // link phone
    var linkCode = ""
    var linkError: String? = null
    // home and settings
    var summary: Remote.Summary? = null
    var summaryFailed = false
    var billing: Remote.BillingReply? = null
    var integration: Remote.IntegrationReply? = null
    var gatewayBusy = false
    var gatewayError: String? = null
    var gatewayFailed = false
    var gateway: Gateway? = null
    var helpBusy = false
    var helpError: String? = null
    var docOpen = 0
    var helpTickets: List<HelpTicket>? = null
    var helpLoading = false
    var helpOpen: HelpTicket? = null

    // request-money
    var reqItem: Item? = null
    var reqAmount = ""
    var reqPhone = ""
    var reqNote = ""
    /**
     * Built separately from sendKey and wdKey, so the request, send and withdraw forms never start
     * out sharing a key.
     */
    var reqKey = newKey()
    var reqMode = 0
    var reqError: String? = null
    var reqLink: LinkInfo? = null

    // send-money
    var sendItem: Item? = null
    var sendAmount = ""
    var sendPhone = ""
    var sendName = ""
    var sendKey = newKey()
    var sendError: String? = null
    var sendLookedUp = ""

    // withdraw
    var wdItem: Item? = null
    var wdAmount = ""
    var wdPhone = ""
    var wdName = ""
    var wdKey = newKey()
    var wdFromSettings = false
    var wdError: String? = null

    // chat list
    var convos = listOf<Convo>()
    var chatLoaded = false
    var chatBusy = false
    var chatUnread = 0
    var chatError: String? = null
    var freshKey: String? = null

    // open conversation
    var convo: Convo? = null
    var convoId: String? = null
    /**
     * Also a read-only List, so new messages arrive by replacing the whole list.
     */
    var convoMessages = listOf<Msg>()
    var convoDraft = ""
    var convoLast = 0
    var convoPollToken = 0
    var convoLoading = false
    var wdEditing = false

    // microphone
    var recorder: VoiceRecorder? = null
    /** Stops the voice note that plays and resets its bubble. */
    var playing: (() -> Unit)? = null
    var myAvatar: String? = null
    var myName = ""
    var pickFor = 1

    // presence cache
    val names = HashMap<String, String>()
    val asked = HashSet<String>()
    val nameLabels = HashMap<String, android.widget.TextView>()
    var lastTypingSent = 0L

    var autoNew = false

    // chat settings
    var available = true
    var aiName = "Assistant"
    var agents = listOf<Agent>()
    var seats = 1
    var branding = true
    var siteKey = ""

    // chat customize
    var chatCustomize = false
    var chatSettings: ChatSettings? = null
    var watchToken = 0
    var chatAi = false

    // invites
    var autoEdit: Automation? = null
    var snippet = ""
    var inviteName = ""
    var inviteCode: String? = null
    var freshMode = "live"

    // onboarding / assistant
    var draftTitle: String? = null
    var draftOrigins: String? = null
    var draftOffline: String? = null
    var draftGreeting: String? = null
    var draftColor: String? = null
    var draftAiName: String? = null
    var draftAiPrompt: String? = null
    var setupBusy = false
    var setupError = false
    var setupNote: String? = null
    var aiReady = false
    var aiEnabled = false
    var editWebUrl = ""
    var helpTopics = listOf<String>()
    var helpTopic = "Something else"
    var helpSubject = ""
    var helpBody = ""
    var helpThread = listOf<HelpMessage>()
    var helpSending = false
    var helpReply = ""

    var chatFilter = 0

    companion object {
        /** Random 20-character key: a UUID without dashes, cut short. */
        fun newKey(): String = UUID.randomUUID().toString().replace("-", "").take(20)
    }
}
