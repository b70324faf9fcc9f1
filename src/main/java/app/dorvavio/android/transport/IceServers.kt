package app.dorvavio.android.transport

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.webrtc.PeerConnection

/** The STUN/TURN server list: fetched from the configured ICE endpoint,
 *  with the static STUN default as the fallback-of-last-resort. Re-fetched
 *  when half its TTL has elapsed; each read builds fresh
 *  `PeerConnection.IceServer` wrappers so a renegotiated peer always has
 *  current credentials. */
class IceServers(private val scope: CoroutineScope) {

    @Serializable
    data class Server(val urls: List<String>, val username: String? = null, val credential: String? = null)

    @Serializable
    private data class Payload(val iceServers: List<Server>, val ttl: Int? = null)

    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build()

    @Volatile private var servers: List<Server> = listOf(Server(DorvavioConfig.fallbackStun))
    @Volatile private var refreshAfter = 0L
    private val inFlight = AtomicBoolean(false)

    /** Current server list as WebRTC wrappers. Kicks off a background
     *  refresh when the cached list is past its half-TTL window; the
     *  refresh's result applies to the NEXT call, not this one. */
    val current: List<PeerConnection.IceServer>
        get() {
            if (System.currentTimeMillis() >= refreshAfter) scope.launch { refresh() }
            return servers.map {
                PeerConnection.IceServer.builder(it.urls)
                    .setUsername(it.username.orEmpty())
                    .setPassword(it.credential.orEmpty())
                    .createIceServer()
            }
        }

    /** Fetches the server list unless it is still fresh (and [force] is not
     *  set) or another fetch is already running. */
    suspend fun refresh(force: Boolean = false) {
        if (!force && System.currentTimeMillis() < refreshAfter) return
        if (!inFlight.compareAndSet(false, true)) return
        try {
            val payload = withContext(Dispatchers.IO) {
                runCatching {
                    http.newCall(Request.Builder().url(DorvavioConfig.iceUrl).build())
                        .execute().use { resp ->
                            if (resp.code != 200) return@runCatching null
                            json.decodeFromString<Payload>(resp.body!!.string())
                        }
                }.getOrNull()
            }
            if (payload != null && payload.iceServers.isNotEmpty()) {
                servers = payload.iceServers
                refreshAfter = System.currentTimeMillis() + (payload.ttl ?: 3600) * 1000L / 2
            } else {
                refreshAfter = System.currentTimeMillis() + 60_000  // brief backoff, else retry storms every read
            }
        } finally {
            inFlight.set(false)
        }
    }
}
