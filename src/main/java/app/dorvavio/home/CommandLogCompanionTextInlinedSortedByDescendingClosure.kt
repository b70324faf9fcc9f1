package app.dorvavio.home

class CommandLogCompanionTextInlinedSortedByDescendingClosure : Comparator<Command> {
    override fun compare(
        a: Command,
        b: Command,
    ) = compareValues(b.at, a.at)
}
