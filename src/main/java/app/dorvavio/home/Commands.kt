/*
 * Builds the command list from a map's "commands" entry via CommandLog.parse.
 */
package app.dorvavio.home

/**
 * A missing "commands" key passes null to parse.
 */
fun commandsOf(from: Map<String, String>): List<Command> = CommandLog.parse(from["commands"])
