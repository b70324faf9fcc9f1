package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class Analyst(
  private val llm: suspend (String, String, Boolean) -> String?,
  private val note: (String) -> Unit = {},
  /** Optional memory. When present, each catch-up result is recorded in it. */
  private val memory: GardenMemory? = null,
  /** Active model id, recorded with each result. */
  private val model: () -> String = { "" },
) {
  companion object
  // ── Catch-up: a summary plus a card for every debate and busy thread ──

  /**
   * The catch-up report: a summary, then the topic cards. With a [memory], the report is
   * remembered under the date of the last line; a memory failure is only noted.
   */
  suspend fun catchup(garden: String, lines: List<HomeLine>, key: String): String? {
    lastCards = emptyList()
    val overview = summary(garden, lines, key, header = false)
    if (overview == "I couldn't reach my model. Check that Ollama is running on your model machine.") return "I couldn't reach my model. Check that Ollama is running on your model machine."
    val cards = findCards(garden, lines, key = key) ?: emptyList()
    lastCards = cards

    val out = buildString {
      append("✨ $garden, last day (${lines.size} messages, ${lines.map { it.from }.distinct().size} people)").appendLine().appendLine()
      append(overview).appendLine()
      if (cards.isEmpty()) append("\n🌙 No debates or busy threads.")
      else append(renderCards(cards, withBots = true))
    }.trim()
    val date = LocalDate.ofInstant(Instant.ofEpochMilli(lines.last().at), ZoneId.systemDefault()).toString()
    val m = memory ?: return out
    runCatching { m.remember(key, garden, date, out, model(), cards) }
      .onFailure { note("memory: ${it.message}") }
    return out
  }

  // ── Cards from the last catch-up ──
  @Volatile
  var lastCards: List<Card> = emptyList()
    private set

  /** Cartoon targets: debates first, then hot topics. */
  fun cartoonCards(cards: List<Card>, max: Int = 3): List<Card> {
    val (debates, hot) = cards.partition { it.adversarial && it.winner != null }
    return (debates + hot).take(max)
  }

  // ── Cartoon prompt from a single card ──

  /** Build a comic-strip image prompt for one card, or null when the model returns too little. */
  suspend fun cartoonPrompt(garden: String, c: Card): String? {
    val sides = c.keyPoints.keys.take(3).map { first(it) }
    val argue = c.keyPoints.entries.take(4).joinToString("\n") { (person, point) ->
      "- ${first(person)}: $point"
    }
    val winnerLine = c.winner?.let { w ->
      "Came out ahead: ${first(w)}${c.reason?.let { " ($it)" } ?: ""}\n"
    } ?: ""
    val prompt = """
      |Group: "$garden"
      |
      |${if (c.adversarial) "DEBATE" else "BUSY THREAD"}: ${c.topic}
      |${winnerLine}
      |What each side argued:
      |$argue
      |
      |Write an image generation prompt (max 120 words) that:
      |- Shows ${sides.size} featured debaters as distinct, simple, stylised cartoon characters in mid-argument, each wearing a name tag: ${sides.joinToString(", ")}
      |- Gives each a prop or gesture matching their argument, and uses objects that visually represent the topic
      |- Has 1-2 short speech bubbles (under 5 words each) capturing the core clash
      |- Shows a few faceless spectators reacting in the background
      |- Style: bold comic-book outlines, warm bright colours, expressive faces, square format
      |- Do NOT describe anyone's age, ethnicity, skin, body or real appearance; the characters must not resemble real people
      |- No offensive content, politically neutral, nothing mocking any person
    """.trimMargin()
    val out = llm("""
      You are a creative director briefing an AI image generator.
      You will be given a group chat debate summary.
      Write a single image generation prompt that creates a vivid comic-strip cartoon.
      Return ONLY the image prompt text — no explanation, no markdown, no quotes.
    """.trimIndent(), prompt, false)
      ?.let { raw -> clean(raw).lines().joinToString(" ") { it.trim() }.trim().trim('"') }
    return out?.takeIf { it.length > 20 }?.take(1200)
  }
}
