/*
 * Supplies the current wall-clock time in milliseconds as a callable.
 */
package app.dorvavio.home

private object AskChiefClock : () -> Long { override fun invoke() = System.currentTimeMillis() }
