/*
 * Suspending function object that ignores the scope it gets and runs node.watch().
 */
package app.dorvavio.home

import kotlinx.coroutines.CoroutineScope

internal class StartWatch(private val node: HomeNode) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        node.watch()
    }
}
