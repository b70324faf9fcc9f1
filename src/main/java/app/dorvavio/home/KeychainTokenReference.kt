package app.dorvavio.home

// Function reference to HandoffGitHub.Companion.keychainToken, so the token is read lazily.
internal class KeychainTokenReference(private val receiver: HandoffGitHub.Companion) : () -> String? {
    override fun invoke(): String? = receiver.keychainToken()
}
