package app.dorvavio.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What Home says straight back, not through the model. */
class Chief(
    private val config: HomeConfig,
    private val myName: () -> String,
    private val scope: CoroutineScope,
    private val helpers: Helpers? = null,
    private val dashboard: Dashboard,
) {
  private val machine = System.getenv("HOSTNAME")

  private fun pageNow(r: Helpers.Offered, said: String, source: String, later: (suspend (String) -> Unit)?): Pair<String, String?> {
    val url = dashboard.link()
    if (url == null) return (dashboard.problem ?: "The page isn't running.") to null
    val saved = dashboard.savedAt(r.name)
    val fired = dashboard.building.add(r.name)
    if (fired) scope.launch {
      try {
      val (page, note) = helpers!!.run(r)
      val line = if (page != null) {
        dashboard.savePage(r.name, page)
        "🧾 ${r.title}, fresh from ${r.helper.name} at ${clock(System.currentTimeMillis())}.\n" +
        "Open it within 12 hours (only on your Tailscale network): ${dashboard.link() ?: url}r/${r.name}"
      } else "🧾 ${r.title}: ${r.helper.name} couldn't build a fresh page: $note"
      commands.add(Command(System.currentTimeMillis(), said, source, line, CommandLog.stateOf(line)))
      runCatching { later?.invoke(line) }
      } finally { dashboard.building.remove(r.name) }
    }
    val freshness = if (fired) "a fresh one is being built on ${r.helper.name}" else "a fresh one is already being built"
    val text = if (saved != null) "🧾 ${r.title} from ${clock(saved)} (${ago(saved)}); $freshness, and I'll say when it's ready.\n" +
      "Open it within 12 hours (only on your Tailscale network): ${url}r/${r.name}"
    else "🧾 ${r.title}: the first page is being built on ${r.helper.name}, a minute or two.\n" +
      "This link shows it when it's there (only on your Tailscale network): ${url}r/${r.name}"
    return text to (if (saved != null) dashboard.savedPage(r.name) else null)
  }

  private fun clock(ms: Long): String {
    val t = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault())
    val today = java.time.LocalDate.now(java.time.ZoneId.systemDefault())
    val day = if (t.toLocalDate() == today) "" else t.format(java.time.format.DateTimeFormatter.ofPattern("d MMM "))
    return day + t.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
  }

  /** "12 min old" / "3 h old" / "2 days old": a saved page's age next to its clock time. */
  private fun ago(ms: Long): String {
    val min = ((System.currentTimeMillis() - ms) / 60_000).coerceAtLeast(0)
    return when { min < 1 -> "just now"; min < 90 -> "$min min old"; min < 2880 -> "${min / 60} h old"; else -> "${min / 1440} days old" }
  }

  /** The flat text of a helper's HTML page, without scripts, styles and tags. */
  private fun plainText(html: String): String = html
      .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
      .replace(Regex("<[^>]+>"), " ")
      .replace("&nbsp;", " ").replace("&amp;", "&")
      .replace(Regex("\\s+"), " ").trim()

  /** The machines this house can reach, with live load. */
  private suspend fun inventoryText(arg: String): String {
    runCatching { helpers?.heartbeat() }           // a failed heartbeat doesn't stop the listing
    val all = helpers?.entries().orEmpty()
    if (arg.equals("json", true)) return Inventory.toText(all)
    val shown = if (arg.isEmpty()) all
      else all.filter { it.name.equals(arg, true) || it.name.startsWith(arg, true) }.ifEmpty {
        return "No machine called \"$arg\" in the inventory. It has: ${all.joinToString { it.name }.ifEmpty { "nothing yet" }}."
      }
    return Inventory.text(shown, loads = helpers?.loads?.mapValues { it.value.now }.orEmpty())
  }

  private suspend fun helpersText(): String {
    val hs = helpers?.all.orEmpty()
    val self = "🧭 ${myName()} on $machine, thinking with ${config.model} on ${hostLabel(config.ollama)}"
    if (hs.isEmpty()) return self + "\n\nNo helpers yet. On another of your computers, open Dorvavio Home " +
        "and choose \"Help another Home\"; then add its code here (svayad helper add CODE, or Dorvavio Home → Helpers)."
    // Each helper answers for itself.
    val lines = hs.map { h -> "💻 ${helpers!!.ask(h, "hello")} · ${hostLabel(h.url)}" }
    return (listOf(self) + lines).joinToString("\n")
  }

}
