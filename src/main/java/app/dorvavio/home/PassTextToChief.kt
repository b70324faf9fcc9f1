/*
 * Hands each received MessageEntity to node.chief, which is looked up at call time.
 */
package app.dorvavio.home

import app.dorvavio.android.store.MessageEntity

internal class PassTextToChief(private val node: HomeNode) : suspend (MessageEntity) -> Unit {
    override suspend fun invoke(entity: MessageEntity) {
        node.chief.received(entity)
    }
}
