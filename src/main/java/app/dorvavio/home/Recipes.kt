package app.dorvavio.home

const val CLAUDE = "claude"
