package app.dorvavio.home

import app.dorvavio.android.store.MessageEntity
import app.dorvavio.android.store.DorvavioDao
import app.dorvavio.protocol.HomeAnswer
import kotlinx.coroutines.channels.Channel

class Chief(
    private val config: HomeConfig,
    private val dao: DorvavioDao,
    private val myPubkey: String,
    /** Where the chief's status notes go. */
    private val note: (String) -> Unit,
    /** Where its answers go. */
    private val answer: (conversationID: String, question: String, HomeAnswer) -> Unit,
    /** The pending/answered command log. */
    private val commands: CommandLog,
    /** Messages addressed to the chief, to be answered. */
    private val inbox: Channel<MessageEntity>
) {
    /** The command being answered right now (`(startedAt, text)`), if any. */
    @Volatile
    private var answering: Pair<Long, String>? = null
    /**
     * A message arrived. Queue it for answering only if the chief may,
     * given the garden's actual members.
     */
    suspend fun received(m: MessageEntity) {
        if (config.owner == null) return
        val members = dao.membersOnce(m.conversationId)
        val others = members.map { it.pubkey }.toSet() - myPubkey
        val ownerDevices = ownerDevices(m.conversationId)
        if (!config.mayAsk(m.conversationId, m.senderPubkey, others, ownerDevices)) {
            note("chief: not answering ${m.senderPubkey.take(8)} in ${m.conversationId.take(8)}")
            return
        }
        // With no home garden yet, the first garden where the owner writes
        // and no one but the owner is present becomes the home garden.
        if (config.homeGarden == null && m.senderPubkey == config.owner &&
            others.all { it == config.owner }
        ) {
            config.homeGarden = m.conversationId
            note("chief: Chief of Staff garden is ${m.conversationId.take(8)}")
        }
        inbox.trySend(m)
    }
    private suspend fun answer(m: MessageEntity) {
        val text = m.body.trim()
        // Track the command while it is being answered.
        answering = if (CommandLog.isCommand(text)) {
            System.currentTimeMillis() to text
        } else {
            null
        }
        try {
            answerText(m, text)
        } finally {
            // A command still pending here got no answer; record it as failed.
            answering?.let { (at, cmd) ->
                answering = null
                commands.add(Command(at, cmd, "Chief of Staff", "no answer", "bad"))
            }
        }
    }

}
