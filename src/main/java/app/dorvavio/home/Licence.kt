package app.dorvavio.home

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Dorvavio Home's Gumroad licence check, calling Gumroad's public licence API
 * directly.
 *
 * The product ID is stamped at build time into dorvavio-customer.properties.
 * A build without it needs no key at all.
 */
class Licence(
  /** Where the accepted key is kept. */
  private val file: File,
  /** Null on a free build, meaning nothing is gated. */
  val rule: Rule?,
  /** Swappable; the default talks to Gumroad. */
  private val post: (Map<String, String>) -> Answer = ::gumroad,
  private val now: () -> Long = System::currentTimeMillis,
) {
  data class Rule(val product: String, val buyUrl: String, val maxComputers: Int = 3)

  /** What Gumroad said: status 0 and no body when no answer could be had at all. */
  data class Answer(val status: Int, val body: JsonObject?)

  sealed interface State {
    /** Free build: nothing asks for a key. */
    data object NotNeeded : State
    data object NoKey : State
    data class Active(val key: String, val checkedAt: Long) : State
    /** Has a key, could not reach Gumroad, and the grace month is over. */
    data class Lapsed(val key: String, val checkedAt: Long) : State
    data class Refused(val key: String?, val reason: String) : State
  }

  private val saved = Properties().apply {
    if (file.exists()) FileInputStream(file).use { load(it) }
  }

  @Volatile
  var state: State = initial()
    private set

  /** Whether the app needs a key at all. */
  val needed: Boolean get() = rule != null

  /** Whether the app may be used right now. */
  val usable: Boolean get() = when (state) {
    is State.NotNeeded, is State.Active -> true
    else -> false
  }

  private fun initial(): State {
    if (rule == null) return State.NotNeeded
    val key = saved.getProperty("key") ?: return State.NoKey
    val checkedAt = saved.getProperty("checkedAt")?.toLongOrNull() ?: 0L
    val refused = saved.getProperty("refused")
    if (refused != null) return State.Refused(key, refused)
    return if (now() - checkedAt <= GRACE_MS) State.Active(key, checkedAt) else State.Lapsed(key, checkedAt)
  }

  /** First activation: uses_count increments, so the key takes a computer slot. */
  fun activate(key: String): State {
    val rule = rule ?: return State.NotNeeded
    val trimmed = key.trim()
    if (trimmed.isEmpty()) {
      return State.Refused(null, "Enter the licence key from your Gumroad receipt.").also { state = it }
    }
    val answer = post(mapOf("product_id" to rule.product, "license_key" to trimmed, "increment_uses_count" to "true"))
    val body = answer.body
    if (body == null || answer.status >= 500 || answer.status == 429) {
      return State.Refused(trimmed, "Couldn't reach Gumroad. Check the internet connection and try again.").also { state = it }
    }
    refusal(body)?.let { return State.Refused(trimmed, it).also { s -> state = s } }
    val uses = body["uses"]?.jsonPrimitive?.intOrNull ?: 1
    if (uses > rule.maxComputers) {
      return State.Refused(
        trimmed,
        "This key is already activated on ${rule.maxComputers} computers, as many as it allows. " +
          "To move it, email support@licensing.example and we'll reset it.",
      ).also { state = it }
    }
    save(trimmed, now(), null)
    return State.Active(trimmed, now()).also { state = it }
  }

  /**
   * A re-check that does not spend a slot; a refund or disputed chargeback
   * shows up this way.
   */
  fun check(): State {
    val rule = rule ?: return State.NotNeeded
    val key = saved.getProperty("key") ?: return State.NoKey.also { state = it }
    val answer = post(mapOf("product_id" to rule.product, "license_key" to key, "increment_uses_count" to "false"))
    val body = answer.body
    val checkedAt = saved.getProperty("checkedAt")?.toLongOrNull() ?: 0L
    if (body == null || answer.status >= 500 || answer.status == 429) {
      // Could not reach Gumroad: the grace clock decides, and never revokes.
      return if (now() - checkedAt <= GRACE_MS) State.Active(key, checkedAt).also { state = it }
      else State.Lapsed(key, checkedAt).also { state = it }
    }
    val refused = refusal(body)
    if (refused != null) {
      save(key, checkedAt, refused)
      return State.Refused(key, refused).also { state = it }
    }
    save(key, now(), null)
    return State.Active(key, now()).also { state = it }
  }

  /** Forgets the saved key and deletes its file. */
  fun forget() {
    saved.clear()
    file.delete()
    state = if (rule == null) State.NotNeeded else State.NoKey
  }

  /** The saved key's last eight characters, enough to recognise it. */
  fun shownKey(): String? = saved.getProperty("key")?.let { if (it.length > 8) "\u2026" + it.takeLast(8) else it }

  private fun save(key: String, checkedAt: Long, refused: String?) {
    saved["key"] = key
    saved["checkedAt"] = checkedAt.toString()
    if (refused == null) saved.remove("refused") else saved["refused"] = refused
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { saved.store(it, "Dorvavio Home licence (Gumroad)") }
  }

  companion object {
    /** How long an unreachable Gumroad is tolerated before the licence lapses. */
    const val GRACE_DAYS = 30
    const val GRACE_MS = GRACE_DAYS * 86_400_000L
    const val CHECK_EVERY_MS = 86_400_000L

    private val json = Json { ignoreUnknownKeys = true }

    fun stampedRule(): Rule? = runCatching {
      val props = Properties()
      checkNotNull(Licence::class.java.getResourceAsStream("/dorvavio-customer.properties"))
        .use { props.load(it) }
      val product = props.getProperty("product").trim()
      require(product.isNotEmpty())
      Rule(
        product = product,
        buyUrl = props.getProperty("buy")?.trim().orEmpty(),
        maxComputers = props.getProperty("max")?.trim()?.toIntOrNull() ?: 3,
      )
    }.getOrNull()

    /**
     * Why Gumroad's answer is a refusal, as the buyer can read it, or null
     * when it is not one.
     *
     * A rejected key answers success=false; an accepted one answers
     * success=true with the purchase beside it, and that is where chargebacks
     * and refunds show up.
     */
    internal fun refusal(body: JsonObject): String? {
      if (body["success"].bool() != true) {
        val message = body["message"].str().orEmpty()
        return when {
          message.contains("does not exist", true) ->
            "Gumroad doesn't know this key for Dorvavio Home. Check it against your receipt."
          message.contains("disabled", true) -> "This licence has been disabled."
          message.isNotBlank() -> "Gumroad: $message"
          else -> "Gumroad didn't accept this key."
        }
      }
      val purchase = body["purchase"]?.jsonObject ?: return null
      return when {
        purchase["refunded"].bool() == true -> "This purchase was refunded, so the licence no longer works."
        purchase["chargebacked"].bool() == true || purchase["disputed"].bool() == true ->
          "This purchase is disputed, so the licence is paused."
        else -> null
      }
    }

    private fun JsonElement?.str(): String? = this?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
      ?.takeIf { it != "null" }

    private fun JsonElement?.bool(): Boolean? = this?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() }

    fun gumroad(form: Map<String, String>): Answer = runCatching {
      val conn = URI("https://api.gumroad.com/v2/licenses/verify").toURL().openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.connectTimeout = 10_000
      conn.readTimeout = 15_000
      conn.doOutput = true
      conn.setRequestProperty("Accept", "application/json")
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      val encoded = form.entries.joinToString("&") { (k, v) ->
        "$k=" + URLEncoder.encode(v, Charsets.UTF_8)
      }
      conn.outputStream.use { it.write(encoded.toByteArray(Charsets.UTF_8)) }
      val status = conn.responseCode
      val text = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
      Answer(status, runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull())
    }.getOrElse { Answer(0, null) }
  }
}
