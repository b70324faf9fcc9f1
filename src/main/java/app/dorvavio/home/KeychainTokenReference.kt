package app.dorvavio.home

// Function reference to HandoffGitHub.Companion.keychainToken, so the token is read lazily.
internal class KeychainTokenReference(private val handoffGitHub: HandoffGitHub.Companion) : () -> String? {
    /**
     * The token is read on every call, so a changed token is seen, and null passes through.
     */
    override fun invoke(): String? = handoffGitHub.keychainToken()
}
