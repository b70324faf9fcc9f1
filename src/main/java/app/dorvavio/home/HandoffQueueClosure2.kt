package app.dorvavio.home

/** The queue's clock. */
internal object HandoffQueueClosure2 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
