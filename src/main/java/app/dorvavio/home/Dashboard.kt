/*
 * Serves a read-only web page of each garden's latest catch-up, plus saved pages and cartoon
 * images, over a small built-in HTTP server. start binds the server and records the base URL, link
 * mints expiring tokens against it, and handle checks every request's token before routing it.
 * render turns each stored report into HTML by running parse over the report text and cartoons
 * over the garden's cartoon folder, then wraps the result with page. The links map, building set
 * and saved files are shared between request threads and callers, which is why concurrent
 * collections are used.
 */
package app.dorvavio.home

import app.dorvavio.protocol.Hex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * The read-only page: each garden's latest catch-up, with the cartoons beside the debates and buzz.
 * Links are capability URLs that expire.
 */
class Dashboard(private val config: HomeConfig, private val memory: GardenMemory, private val note: (String) -> Unit) {

    /**
     * PORT is the default listen port; HOURS is how long a minted link stays valid.
     */
    companion object {
        const val PORT = 7469
        const val HOURS = 12
        /**
         * Names used as file or path segments: 1 to 120 characters of letters, digits, dot,
         * underscore or hyphen, and not starting with a dot, so "notes.v2" passes while ".x" and
         * "a/b" fail.
         */
        private val SAFE = Regex("^[A-Za-z0-9_-][A-Za-z0-9._-]{0,119}$")
    }

    // token -> expiry ms.
    private val links = ConcurrentHashMap<String, Long>()
    /**
     * Stays null until start succeeds, so stop is then a no-op.
     */
    private var server: HttpServer? = null
    /**
     * Scheme, host and actual port; link returns null while this is unset.
     */
    private var base: String? = null

    /** Why the page is off, in a sentence, or null when it is serving (or never started). */
    var problem: String? = null
        /**
         * Set only by start's failure paths.
         */
        private set

    /**
     * Looked up from config.dir on each access rather than held in a field.
     */
    private val rest: AtRest get() = AtRest.of(config.dir)

    /** Names of pages being built right now; they get a self-reloading wait page instead of a 404. */
    val building: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Saved pages live under the "pages" folder of the config directory with an .html suffix.
     */
    private fun pageOf(name: String): File = File(config.dir, "pages/$name.html")

    /**
     * Rejects any name that fails SAFE with an IllegalArgumentException before it reaches a file
     * path.
     */
    fun savePage(name: String, html: String) {
        require(SAFE.matches(name))
        rest.writeText(pageOf(name), html)
    }

    /**
     * Returns null both when no file exists and when reading it throws, so callers cannot tell the
     * two apart.
     */
    fun savedPage(name: String): String? {
        val f = pageOf(name)
        if (!f.isFile) return null
        return runCatching { rest.readText(f) }.getOrNull()
    }

    /**
     * Last-modified time in epoch milliseconds, or null when the page file is absent.
     */
    fun savedAt(name: String): Long? = pageOf(name).takeIf { it.isFile }?.lastModified()

    /**
     * The bind address comes from the argument, else the DORVAVIO_DASHBOARD_BIND environment
     * variable, else HelperServer.tailnetAddress().
     */
    fun start(at: InetAddress? = null, port: Int = PORT) {
        val bind = at ?: (System.getenv("DORVAVIO_DASHBOARD_BIND")?.let { InetAddress.getByName(it) }
            ?: HelperServer.tailnetAddress())
        if (bind == null) {
            problem = "No Tailscale address on this computer, so the page is off."
            return
        }
        try {
            // A backlog of 0 lets the JDK pick its default queue length.
            val s = HttpServer.create(InetSocketAddress(bind, port), 0)
            // A handler failure is logged and answered with 500; the send is wrapped because
            // headers may already have gone out.
            s.createContext("/") { ex -> try { handle(ex) } catch (x: Throwable) {
                note("dashboard: ${x.message}")
                runCatching { send(ex, 500, "text/plain", "error".toByteArray()) }
            } }
            s.start()
            server = s
            // Uses the server's bound port rather than the argument, so passing port 0 still
            // yields a usable URL.
            base = "http://${bind.hostAddress}:${s.address.port}"
            note("dashboard: on $base")
        } catch (x: Throwable) {
            problem = "The page couldn't start: ${x.message}"
            note("dashboard: ${x.message}")
        }
    }

    /**
     * Stops at once, with no grace period for exchanges in flight.
     */
    fun stop() = server?.stop(0)

    /** Mints a fresh capability link, dropping the expired ones first. */
    fun link(): String? {
        val b = base ?: return null
        val now = System.currentTimeMillis()
        // Expired tokens are only pruned here, so unused ones linger in the map until the next
        // mint.
        links.entries.removeIf { it.value < now }
        // The token is 16 bytes from SecureRandom, encoded by Hex.encode.
        val token = Hex.encode(ByteArray(16).also { SecureRandom().nextBytes(it) })
        // Expiry is 12 × 60 × 60 × 1000 = 43,200,000 ms after now; the final Long factor keeps the
        // sum in Long arithmetic.
        links[token] = now + HOURS * 60 * 60 * 1000L
        return "$b/c/$token/"
    }

    // ---- HTTP -------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        // Only GET is served; anything else gets 405.
        if (ex.requestMethod != "GET") { send(ex, 405, "text/plain", "read-only".toByteArray()); return }
        val path = ex.requestURI.path
        // For "/c/abc/r/notes" trimming slashes gives "c/abc/r/notes", split into four parts;
        // "/c/abc/" gives two.
        val parts = path.trim('/').split('/')           // ["c", token, "r", key] or ["c", token]
        if (parts.size < 2 || parts[0] != "c") { send(ex, 404, "text/plain", "not here".toByteArray()); return }
        // An unknown token and an expired one get the same 403 page.
        val expiry = links[parts[1]]
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(ex, 403, "text/html; charset=utf-8", page("Link expired",
                "<p class=gone>This link has expired. Send <b>/dashboard</b> to Chief for a new one.</p>").toByteArray()); return
        }
        when {
            // The bare token URL renders the catch-ups fresh on every request.
            parts.size == 2 -> send(ex, 200, "text/html; charset=utf-8", render().toByteArray())
            // && binds tighter than ||, so this is either four parts with "r" and a SAFE name, or
            // exactly three parts ending in "ads".
            parts.size == 4 && parts[2] == "r" && SAFE.matches(parts[3]) || parts.size == 3 && parts[2] == "ads" -> {
                // A saved page by name; "ads" is reachable without the "r" segment.
                val name = if (parts.size == 4) parts[3] else "ads"
                val saved = savedPage(name)
                if (saved != null) {
                    send(ex, 200, "text/html; charset=utf-8", saved.toByteArray())
                } else if (building.contains(name)) {
                    // Still being built: a waiting page that reloads itself every 15 seconds.
                    val waiting = page("Being built",
                        "<p class=gone>Chief is building this page now; it takes a minute or two. This page reloads itself.</p>")
                        .replace("<meta name=robots", "<meta http-equiv=refresh content=15><meta name=robots")
                    // Served with 200 so the browser keeps the refresh loop going.
                    send(ex, 200, "text/html; charset=utf-8", waiting.toByteArray())
                } else {
                    send(ex, 404, "text/html; charset=utf-8", page("Nothing here yet",
                        "<p class=gone>Ask Chief for it again (/recipes lists them).</p>").toByteArray())
                }
            }
            // Matches the relative img src written by render: from "/c/abc/" the src
            // "cartoon/dir/x.png" resolves to "/c/abc/cartoon/dir/x.png", five parts, with both
            // segments checked against SAFE.
            parts.size == 5 && parts[2] == "cartoon" && SAFE.matches(parts[3]) && SAFE.matches(parts[4]) && parts[4].endsWith(".png") -> {
                val f = File(config.dir, "cartoons/${parts[3]}/${parts[4]}")
                val bytes = if (f.isFile) runCatching { rest.read(f) }.getOrNull() else null
                // Cartoons alone are cacheable, privately for one day (86,400 seconds); every
                // other response is no-store.
                if (bytes != null) { send(ex, 200, "image/png", bytes, cache = true); return }
                send(ex, 404, "text/plain", "no picture".toByteArray())
            }
            else -> send(ex, 404, "text/plain", "not here".toByteArray())
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray, cache: Boolean = false) {
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Cache-Control", if (cache) "private, max-age=86400" else "no-store")
        // Keeps the token-bearing URL from leaking through the Referer header.
        ex.responseHeaders.add("Referrer-Policy", "no-referrer")  // the capability token is in the URL
        ex.responseHeaders.add("X-Robots-Tag", "noindex")
        // The exact body length is sent up front, so the whole body must already be in memory.
        ex.sendResponseHeaders(code, body.size.toLong())
        // Closing the stream through use also completes the exchange.
        ex.responseBody.use { it.write(body) }
    }

    // ---- parsing ----------------------------------------------------------------------

    data class Card(val kind: String, val topic: String, val winner: String?, val points: List<String>, val bots: List<Pair<String, String>>)
    /**
     * quiet is true whenever the report contains the moon emoji anywhere, header included.
     */
    data class Parsed(val header: String, val bullets: List<String>, val questions: List<String>, val cards: List<Card>, val quiet: Boolean)

    /**
     * The first line is the header; later lines fill the summary bullets, questions or cards
     * depending on what came before them.
     */
    internal fun parse(text: String): Parsed {
        val lines = text.lines()
        val header = lines.firstOrNull().orEmpty()
        val bullets = mutableListOf<String>()
        val questions = mutableListOf<String>()
        val cards = mutableListOf<Card>()
        var inQuestions = false
        var cur: Card? = null
        for (raw in lines.drop(1)) {
            val l = raw.trim()
            if (l.isEmpty()) continue
            // A card opens on a line like "🔥 BUZZ 2: Parking"; the number is dropped and render
            // renumbers cards in order.
            val open = Regex("^(🥊 DEBATE|🔥 BUZZ) \\d+: (.*)$").find(l)
            if (open != null) {
                // Opening a new card closes the current one.
                cur?.let { cards.add(it) }
                cur = Card(if (open.groupValues[1].startsWith("🥊")) "debate" else "buzz", open.groupValues[2], null, emptyList(), emptyList())
                continue
            }
            when {
                // Before the first card, a ❓ line switches later bullets into questions; other
                // non-bullet lines there are ignored.
                cur == null && l.startsWith("❓") -> inQuestions = true
                cur == null && l.startsWith("•") -> (if (inQuestions) questions else bullets).add(l.removePrefix("•").trim())
                // A second 🏆 line in the same card replaces the first winner.
                cur != null && l.startsWith("🏆") -> cur = cur!!.copy(winner = l.removePrefix("🏆").trim())
                cur != null && l.startsWith("•") -> cur = cur!!.copy(points = cur!!.points + l.removePrefix("•").trim())
                cur != null -> {
                    // A bot line is "Label ...: words"; the label ends at the first ": ".
                    val labelEnd = l.indexOf(": ")
                    // "🙊 Cynic: it won't last" yields the label "🙊 Cynic"; the 1..40 limit counts
                    // UTF-16 units, so each emoji uses two of them.
                    if (labelEnd in 1..40) cur = cur!!.copy(bots = cur!!.bots + (l.take(labelEnd) to l.substring(labelEnd + 2)))
                    else cur!!.bots.lastOrNull()?.let { last ->
                        cur = cur!!.copy(bots = cur!!.bots.dropLast(1) + (last.first to last.second + " " + l))
                    }
                }
            }
        }
        /**
         * The last open card has no following opener, so it is added here.
         */
        cur?.let { cards.add(it) }
        return Parsed(header, bullets, questions, cards, text.contains("🌙"))
    }

    /**
     * Returns the sanitized folder name with a map from topic to cartoon file name, so render can
     * build image URLs.
     */
    private fun cartoons(key: String): Pair<String, Map<String, String>> {
        // Unlike id, dots are kept here, so folder names can still carry file extensions.
        val dir = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val folder = File(config.dir, "cartoons/$dir")
        // listFiles gives null when the folder is missing; orEmpty turns that into no cartoons.
        val manifests = folder.listFiles { f -> f.name.endsWith(".txt") }.orEmpty()
        val map = manifests.sortedBy { it.name }.associate { m ->
            val topic = runCatching { rest.readText(m) }.getOrDefault("").lines().firstOrNull().orEmpty().trim()
            // "3.txt" pairs with "3.png"; if two manifests name the same topic, the later name in
            // sort order wins.
            topic to m.name.removeSuffix(".txt") + ".png"
        }.filterValues { File(folder, it).isFile }
        return dir to map
    }

    // ---- rendering --------------------------------------------------------------------

    internal fun render(): String {
        // Gardens without a stored report are skipped, and the newest catch-up comes first.
        val gardens = memory.gardens()
            .mapNotNull { (k, n) -> memory.lastReport(k)?.let { Triple(k, n, it) } }
            .sortedByDescending { it.third.at }
        if (gardens.isEmpty()) return page("Catch-ups",
            "<p class=gone>No catch-ups yet. In any garden on your phone, tap ✨ → Full catch-up.</p>")

        // Times are shown in the server's zone, not the viewer's.
        val fmt = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm").withZone(ZoneId.systemDefault())
        // Nav links point at section ids built by id, so both use the same sanitized key.
        val nav = gardens.joinToString("") { (k, n, _) -> "<a href='#g-${id(k)}'>${esc(n)}</a>" }
        val body = gardens.joinToString("") { (k, n, r) ->
            val p = parse(r.text)
            val (dir, drawn) = cartoons(k)
            // The meta line shows the header's trailing parenthesized text: "Catch-up (42
            // messages)" gives "42 messages".
            val counts = Regex("\\((.*)\\)\\s*$").find(p.header)?.groupValues?.get(1).orEmpty()
            val sb = StringBuilder("<section class=garden id='g-${id(k)}'>")
            sb.append("<header><h2>${esc(n)}</h2><p class=meta>${esc(counts)} · caught up ${fmt.format(Instant.ofEpochMilli(r.at))}${if (r.model.isNotBlank()) " · ${esc(r.model)}" else ""}</p></header>")
            sb.append("<div class=top><div class='panel summary'><h3>📝 Summary</h3><ul>")
            p.bullets.forEach { sb.append("<li>${esc(it)}</li>") }
            sb.append("</ul></div>")
            if (p.questions.isNotEmpty()) {
                sb.append("<div class='panel questions'><h3>❓ Questions</h3><ul>")
                p.questions.forEach { sb.append("<li>${esc(it)}</li>") }
                sb.append("</ul></div>")
            }
            sb.append("</div>")
            // The quiet line is chosen by whether any cards were parsed, not by the parsed quiet
            // flag.
            if (p.cards.isEmpty()) {
                sb.append("<p class=quiet>🌙 No debates or busy threads.</p>")
            } else {
                sb.append("<h3 class=sect>⚔️ Debates &amp; buzz</h3><div class=cards>")
                // Counters restart for each garden because they live inside the per-garden lambda.
                var debate = 0; var buzz = 0
                for (c in p.cards) {
                    val tag = if (c.kind == "debate") "🥊 DEBATE ${++debate}" else "🔥 BUZZ ${++buzz}"
                    sb.append("<article class='card ${c.kind}'>")
                    // Looked up by exact topic text, so the manifest's first line must match the
                    // card topic character for character.
                    drawn[c.topic]?.let { sb.append("<img loading=lazy src='cartoon/$dir/$it' alt='Cartoon of ${esc(c.topic)}'>") }
                    sb.append("<div class=cbody><span class=tag>$tag</span><h4>${esc(c.topic)}</h4>")
                    c.winner?.let { sb.append("<p class=winner>🏆 ${esc(it)}</p>") }
                    if (c.points.isNotEmpty()) {
                        sb.append("<ul class=points>"); c.points.forEach { sb.append("<li>${esc(it)}</li>") }; sb.append("</ul>")
                    }
                    if (c.bots.isNotEmpty()) {
                        sb.append("<div class=bots><h5>🙈🙉🙊 Three wise bots</h5>")
                        c.bots.forEach { (label, words) ->
                            sb.append("<div class='bot ${botClass(label)}'><b>${esc(label)}</b><p>${esc(words)}</p></div>")
                        }
                        sb.append("</div>")
                    }
                    sb.append("</div></article>")
                }
                sb.append("</div>")
            }
            sb.append("</section>")
            sb.toString()
        }
        return page("Catch-ups", "<nav>$nav</nav>$body")
    }

    /**
     * Picks one of three colour classes defined in page's CSS; an unmatched label falls back to
     * b3.
     */
    private fun botClass(label: String): String = when {
        label.startsWith("🙊") || label.startsWith("🔴 LDF") || label.startsWith("🔵 Progressive") || label.startsWith("🔵 Congress") -> "b1"
        label.startsWith("🙉") || label.startsWith("🟠") || label.startsWith("🔴 MAGA") -> "b2"
        else -> "b3"
    }

    /**
     * Letters, digits, underscore and hyphen survive; all else becomes "_".
     */
    private fun id(key: String) = key.replace(Regex("[^A-Za-z0-9_-]"), "_")
    /**
     * The ampersand is replaced first so entities produced by later replacements are not escaped
     * twice; quotes are escaped because values also land in quoted attributes.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;")

    /**
     * The title is inserted without escaping and every caller passes a constant; the waiting page
     * depends on the literal "<meta name=robots" text in this template.
     */
    private fun page(title: String, body: String) = """
<!doctype html><html lang=en><head><meta charset=utf-8><meta name=viewport content="width=device-width,initial-scale=1">
<meta name=robots content=noindex><title>${title} · Chief of Staff</title><style>
:root{--bg:#fbf7f0;--fg:#22201c;--mut:#6f675c;--panel:#fff;--line:#e8dfd1;--accent:#c2410c;--deb:#fde7d9;--buzz:#fef3c7;--b1:#e0f2fe;--b2:#fce7f3;--b3:#ecfccb;--b1i:#0369a1;--b2i:#be185d;--b3i:#4d7c0f}
@media (prefers-color-scheme:dark){:root{--bg:#171512;--fg:#f1ece4;--mut:#a89f92;--panel:#211e1a;--line:#36302a;--accent:#fb923c;--deb:#3a2418;--buzz:#3a3015;--b1:#0f2a3a;--b2:#3a1328;--b3:#22300f;--b1i:#7dd3fc;--b2i:#f9a8d4;--b3i:#bef264}}
*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--fg);font:17px/1.5 ui-sans-serif,system-ui,-apple-system,"Segoe UI",sans-serif}
.wrap{max-width:1500px;margin:0 auto;padding:24px 16px 64px}
h1{font-size:28px;margin:0 0 4px}h1 small{color:var(--mut);font-weight:400;font-size:16px;margin-left:8px}
nav{display:flex;flex-wrap:wrap;gap:8px;margin:16px 0 8px}nav a{padding:6px 14px;border-radius:999px;background:var(--panel);border:1px solid var(--line);color:var(--fg);text-decoration:none}
nav a:hover{border-color:var(--accent)}
.garden{margin-top:36px;padding-top:12px;border-top:2px solid var(--line)}.garden h2{font-size:30px;margin:0}
.meta{color:var(--mut);margin:2px 0 16px}
.top{display:grid;grid-template-columns:2fr 1fr;gap:16px}@media (max-width:900px){.top{grid-template-columns:1fr}}
.panel{background:var(--panel);border:1px solid var(--line);border-radius:14px;padding:16px 20px}.panel h3{margin:0 0 8px}
.panel ul{margin:0;padding-left:20px}.panel li{margin:6px 0}
.sect{margin:28px 0 12px;font-size:22px}.quiet{color:var(--mut)}
.cards{display:grid;grid-template-columns:repeat(auto-fill,minmax(420px,1fr));gap:20px}@media (max-width:480px){.cards{grid-template-columns:1fr}}
.card{background:var(--panel);border:1px solid var(--line);border-radius:16px;overflow:hidden;display:flex;flex-direction:column}
.card img{width:100%;aspect-ratio:1;object-fit:cover;display:block;border-bottom:1px solid var(--line)}
.cbody{padding:16px 20px}.tag{display:inline-block;font-size:13px;font-weight:700;letter-spacing:.04em;padding:3px 10px;border-radius:999px}
.debate .tag{background:var(--deb);color:var(--accent)}.buzz .tag{background:var(--buzz)}
.card h4{font-size:21px;margin:8px 0}.winner{font-weight:600;margin:6px 0}.points{padding-left:20px;margin:8px 0}.points li{margin:4px 0}
.bots{margin-top:14px}.bots h5{margin:0 0 8px;font-size:15px;color:var(--mut)}
.bot{border-radius:12px;padding:10px 14px;margin:8px 0}.bot b{display:block;font-size:14px}.bot p{margin:4px 0 0}
.b1{background:var(--b1)}.b1 b{color:var(--b1i)}.b2{background:var(--b2)}.b2 b{color:var(--b2i)}.b3{background:var(--b3)}.b3 b{color:var(--b3i)}
.gone{font-size:20px;margin-top:40px}
</style></head><body><div class=wrap><h1>${Logo.img}Chief of Staff<small>catch-ups, read-only</small></h1>$body</div></body></html>
""".trimIndent()
}
