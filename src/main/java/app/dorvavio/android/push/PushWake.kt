package app.dorvavio.android.push

import app.dorvavio.android.store.GardenCrypto
import app.dorvavio.android.store.DorvavioDao
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.InnerMessage
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.PushTokenBody
import app.dorvavio.protocol.dorvavioWireJson

import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

/// Push wake, Android side. Push is an optimization over polling, never a dependency:
/// the calls here are quiet no-ops when Firebase isn't configured, when the garden is
/// silent, or when there's no token.
class PushWake(
    internal val dao: DorvavioDao,
    private val crypto: GardenCrypto,
    private val transport: TransportManager,
    internal val myPubkey: String,
    private val scope: CoroutineScope,
) {
    /// True when the garden is silent: tokens are not published.
    var silent: () -> Boolean = { false }
    /// Token epoch; only a value above zero is attached to the published token.
    var epoch: () -> Long = { 0L }
    internal val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Reply fields the relay adds later are ignored rather than failing decoding.
     */
    internal val relayJson = Json { ignoreUnknownKeys = true }
    private var token: String? = null

    fun getToken(): String? = token

    internal fun note(s: String) {
        transport.note("push: $s")
    }

    fun start() {
        // Without a Firebase configuration getInstance() throws — stay quietly off.
        val messaging = runCatching { FirebaseMessaging.getInstance() }.getOrNull()
        if (messaging == null) {
            note("Firebase not configured — push off")
            return
        }
        // If fetching the token fails, no token is set and nothing is published.
        messaging.token.addOnSuccessListener { setToken(it) }
    }

    fun setToken(t: String) {
        // An unchanged token does not start another publish pass.
        if (t == token) return
        token = t
        // Only the first 8 characters of the token reach the log.
        note("token ${t.take(8)}…")
        scope.launch { publishIfNeeded() }
    }

    /// Drops the token locally, then deletes the FCM token and the Firebase installation,
    /// each with a 5 second timeout.
    suspend fun forget() {
        // Cleared first so publishIfNeeded stops at once, and setting the same token again later
        // publishes it anew.
        token = null
        val messaging = runCatching { FirebaseMessaging.getInstance() }.getOrNull() ?: return
        // A timeout yields null, which is reported the same as a failed deletion.
        val dropped = withTimeoutOrNull(5000L) { messaging.deleteToken().finished() }
        val gone = withTimeoutOrNull(5000L) { FirebaseInstallations.getInstance().delete().finished() }
        note(
            "forget: token " + (if (dropped == true) "deleted" else "not deleted") +
                ", installation " + (if (gone == true) "deleted" else "not deleted")
        )
    }

    private suspend fun Task<*>.finished(): Boolean = suspendCancellableCoroutine { c ->
        addOnCompleteListener(ResumeOnComplete(c))
    }

    /// The token as recorded per conversation once sent: "fcm", the token and, when set,
    /// the epoch, separated by unit separators.
    private val published: String?
        get() = token?.let {
            val e = epoch()
            "fcm\u001f" + it + (if (e > 0L) "\u001f$e" else "")
        }

    /// Sends the current token, sealed as a pushToken message, to every conversation with
    /// members that hasn't been sent this token yet.
    suspend fun publishIfNeeded() {
        if (silent()) return
        val token = this.token ?: return
        val published = published ?: return
        for (convo in dao.conversationsOnce()) {
            // The published string includes the epoch, so raising the epoch makes every
            // conversation receive the token again.
            if (convo.pushTokenSent == published) continue
            // A conversation without members stays unmarked, so it gets the token on a pass after
            // members join.
            if (dao.membersOnce(convo.id).isEmpty()) continue
            // Don't seal into a chain that still has blockers.
            if (crypto.blockers(convo.id).isNotEmpty()) continue
            val body = dorvavioWireJson.encodeToString(
                PushTokenBody.serializer(),
                PushTokenBody(p = "fcm", t = token, e = epoch().takeIf { it > 0L }),
            )
            val envelopes = try {
                crypto.outgoingSealed(InnerMessage("pushToken", body), convo.id)
            } catch (e: Throwable) {
                // Sealing failed: leave the conversation unmarked so a later pass retries.
                continue
            }
            for (envelope in envelopes) {
                runCatching { transport.send(envelope, convo.id) }
            }
            // The conversation is marked once every envelope has been handed to the transport,
            // whichever sends threw.
            dao.setPushTokenSent(convo.id, published)
            note("published token to ${convo.name}")
        }
    }

    /// Only sealed envelopes lead to a wake.
    fun wake(envelope: MessageEnvelope, gardenID: String) {
        if (envelope.kind != PayloadKind.sealed) return
        scope.launch(block = WakeMembers(envelope, this, gardenID))
    }

    @Serializable
    internal data class WakeReply(val sent: Int, val gone: List<String>)

    companion object {
        /// The wake relay endpoint.
        const val RELAY = "https://wake.push-relay.example/v1/wake"
        internal const val MAX_ENVELOPE_BYTES = 3000
    }
}
