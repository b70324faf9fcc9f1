package app.dorvavio.home

// Handoff routing — pure text classifiers, no I/O.

/**
 * "/handoff <target>[:,.] <brief>" (and a few phrasings) → (target, brief),
 * or null when it isn't one.
 */
fun handoffRequest(text: String): Pair<String, String>? {
  val m = Regex(
    """^(?:/handoff|hand ?off to|handoff to)\s+([A-Za-z0-9][\w.-]*)[:,.]?\s+(.+)$""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
  ).find(text.trim()) ?: return null
  return m.groupValues[1] to m.groupValues[2].trim()
}

/**
 * "on X <brief>" reads as a handoff target — but only when X is one of the
 * given machine names (case-insensitive), or, when followed by ':' or ',',
 * a unique case-insensitive prefix (at least 3 chars) of one.
 * Returns (machineName, brief); (null, text) = not a handoff, brief unchanged.
 */
fun handoffMachine(brief: String, machines: List<String>): Pair<String?, String> {
  val m = Regex(
    """^on\s+([\w.-]+?)([:,]?)(?:\s+(.*))?$""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
  ).find(brief.trim()) ?: return null to brief
  val word = m.groupValues[1].trimEnd('.')
  val name = machines.firstOrNull { it.equals(word, true) }
    ?: machines.singleOrNull {
      m.groupValues[2].isNotEmpty() && word.length >= 3 && it.startsWith(word, true)
    } ?: return null to brief
  val rest = m.groupValues[3].trim()
  if (rest.isEmpty()) return null to brief
  return name to rest
}

/**
 * "/talk <target>[:,.] <say>" and phrasings → (target, say), or null.
 */
fun talkRequest(text: String): Pair<String, String>? {
  // /think and /brainstorm are alternative spellings of /talk.
  val m = Regex(
    """^(?:/think|/brainstorm|/talk|brainstorm with|think with|talk with claude about)\s+([A-Za-z0-9][\w.-]*)[:,.]?\s+(.+)$""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
  ).find(text.trim()) ?: return null
  return m.groupValues[1] to m.groupValues[2].trim()
}

/**
 * allow / deny [CODE] → (code-or-null, allow?), or null — a bare
 * allow/deny gives a null code.
 */
fun permissionAnswer(text: String): Pair<String?, Boolean>? {
  val m = Regex(
    """^/?(allow|deny|allow it|deny it|yes,? allow( it)?|don'?t allow( it)?)(?:\s+([a-km-z]{5}))?[.!]?$""",
    RegexOption.IGNORE_CASE,
  ).find(text.trim()) ?: return null
  val word = m.groupValues[1].lowercase()
  return m.groupValues[4].ifEmpty { null }?.lowercase() to
    (word.startsWith("allow") || word.startsWith("yes"))
}

// The shared head of a target spec: a number, a live: handle or a session
// handle, then a separator and the rest.
private const val TARGET_RE =
  "^(#?\\d{1,3}|live:[\\w-]+|[a-z0-9][\\w.-]*-(?:talk-|reply-)?\\d{8}-\\d{4,6})(?:[:,.]\\s*|\\s+|$)(.*)$"

/** Shared tail: one leading target spec + the rest (may be blank). */
private fun targetAndRest(s: String): Pair<String?, String> {
  val m = Regex(TARGET_RE, setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    .find(s.trim()) ?: return null to s.trim()
  return m.groupValues[1].removePrefix("#") to m.groupValues[2].trim()
}

/**
 * Shared head of a machine-targeted line: `<target(name or unique prefix)>
 * [:,] <#NN-or-bare-number> <rest>` → (canonical name, number string — the
 * number is verbatim, zeros included, with any leading '#' stripped — and the
 * rest), or null when the head isn't name+number.
 */
fun machineAndNumber(s: String, machines: List<String>): Triple<String, String, String>? {
  val m = Regex("""^([\w.-]+)[:,]?\s+#?(\d{1,3})(?:[:,.]\s*|\s+|$)(.*)$""", RegexOption.DOT_MATCHES_ALL)
    .find(s.trim()) ?: return null
  val name = machines.firstOrNull { it.equals(m.groupValues[1], true) }
    ?: machines.singleOrNull { m.groupValues[1].length >= 3 && it.startsWith(m.groupValues[1], true) }
    ?: return null
  return Triple(name, m.groupValues[2], m.groupValues[3].trim())
}

/**
 * "/reply [target[:,.]] say" → (target-or-null, say), or null when there is
 * nothing to say. The target may be a number or a handle.
 */
fun replyRequest(text: String): Pair<String?, String>? {
  val m = Regex("""^(?:/reply|tell claude|reply to claude)[:,.]?\s+(.+)$""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    .find(text.trim()) ?: return null
  val (target, say) = targetAndRest(m.groupValues[1])
  return if (say.isNotEmpty()) target to say else null
}

/**
 * "/go [target[:,.]] [rest]" → (target-or-null, rest), or null.
 */
fun goRequest(text: String): Pair<String?, String>? {
  val m = Regex("""^(?:/go|go ahead|make it so)\b[:,.!]?\s*(.*)$""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    .find(text.trim()) ?: return null
  return targetAndRest(m.groupValues[1])
}
