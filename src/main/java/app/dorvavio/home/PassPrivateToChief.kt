/*
 * Hands each garden's private envelope to node.chief, which is read afresh on every call rather
 * than once.
 */
package app.dorvavio.home

import app.dorvavio.protocol.MessageEnvelope

internal class PassPrivateToChief(private val node: HomeNode) : suspend (String, MessageEnvelope) -> Unit {
    override suspend fun invoke(gardenID: String, env: MessageEnvelope) {
        node.chief.privately(gardenID, env)
    }
}
