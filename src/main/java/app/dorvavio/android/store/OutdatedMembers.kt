package app.dorvavio.android.store

/**
 * Finds senders whose newest key was not sent to every current member who had joined,
 * past a grace period, before that key was sent.
 */
object OutdatedMembers {

    /** A key a sender sent: when, and to whom. */
    data class SentKey(val sender: String, val sentAt: Long, val to: Set<String>)

    /** How long before a key was sent a member must have joined to be expected among its recipients. */
    const val GRACE_MILLIS = 60_000L

    /**
     * Per sender (other than [mine]): the current members, name-sorted, that their newest key
     * missed. Senders whose newest key went to no one else, or missed no one, are absent.
     *
     * @param keys     the held keys
     * @param joins    current members and when they joined
     * @param mine     own pubkeys, skipped
     */
    fun missing(
        keys: List<SentKey>,
        joins: Map<String, Long>,
        mine: Set<String>,
    ): Map<String, List<String>> {
        // The current key per sender is their newest.
        val newest = hashMapOf<String, SentKey>()
        for (k in keys) {
            if (k.sender in mine) continue
            val have = newest[k.sender]
            // Strict comparison: when two keys share a sentAt, the one earlier in the list stays
            // the newest.
            if ((have?.sentAt ?: Long.MIN_VALUE) < k.sentAt) newest[k.sender] = k
        }
        return newest.mapValues { (sender, key) ->
            val peers = key.to - sender
            if (peers.isEmpty()) return@mapValues null // sent to no one else: can't be outdated
            // Only members who joined long enough before this key was sent are expected to hold it.
            val expected = joins.filter { (_, at) ->
                key.sentAt > at + GRACE_MILLIS
            }.keys
            // The sender is removed so it never counts as missing its own key. A member must have
            // joined more than GRACE_MILLIS before sending: a key sent at 100_000 expects a member
            // who joined at 39_999 but not one who joined at 40_000.
            val missed = (expected - key.to - sender).sorted()
            missed.ifEmpty { null }
        }.filterValues { it != null }.mapValues { it.value!! }
    }
}
