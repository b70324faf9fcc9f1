/*
 * Supplies the current wall-clock time, in epoch milliseconds, as a shared no-argument function.
 */
package app.dorvavio.home

internal object LicenceClosure2 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
