package app.dorvavio.home

/** Binds a turn to one side — web or files — once its first tool is used. */
class ToolScope(private var side: String? = null) {
    /** Whether this side's tools are allowed: nothing is committed yet, or this
     *  is the side already in use. */
    fun allows(tool: String): Boolean = side == null || side == sideOf(tool)

    fun use(tool: String) {
        if (side == null) side = sideOf(tool)
    }

    /** web_search is the web side; every other tool counts as files. */
    private fun sideOf(tool: String) = if (tool == "web_search") "web" else "files"

    companion object {
        fun webOnly() = ToolScope("web")
    }
}
