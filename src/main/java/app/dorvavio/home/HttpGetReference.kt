/*
 * Makes the companion's httpGet usable as a (String) -> InputStream, passing each URL straight
 * through.
 */
package app.dorvavio.home

import java.io.InputStream

// Bound reference to SelfUpdate.Companion.httpGet
internal class HttpGetReference(
    private val selfUpdate: SelfUpdate.Companion,
) : (String) -> InputStream {
    override fun invoke(url: String): InputStream = selfUpdate.httpGet(url)
}
