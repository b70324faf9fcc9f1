package app.dorvavio.home

import java.io.InputStream

// Bound reference to SelfUpdate.Companion.httpGet
internal class SelfUpdateClosure(
    private val receiver: SelfUpdate.Companion,
) : (String) -> InputStream {
    override fun invoke(url: String): InputStream = receiver.httpGet(url)
}
