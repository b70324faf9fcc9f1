package app.dorvavio.home

/** The queue's clock. */
internal object QueueClock : () -> Long {
    /**
     * Wall-clock epoch milliseconds, so readings jump when the system clock is set.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
