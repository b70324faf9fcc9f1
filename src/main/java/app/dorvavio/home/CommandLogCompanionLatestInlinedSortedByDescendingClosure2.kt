package app.dorvavio.home

class CommandLogCompanionLatestInlinedSortedByDescendingClosure2 : Comparator<CommandLog.Companion.Latest> {
    override fun compare(
        a: CommandLog.Companion.Latest,
        b: CommandLog.Companion.Latest,
    ) = compareValues(b.command.at, a.command.at)
}
