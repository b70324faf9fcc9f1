// Stands in for Android's android.util.Log (logcat): d() prints the line on standard output, where the
// daemon's log goes.
package android.util

object Log {
    /** Prints [msg]; the [tag] names the source, as logcat's would. Returns the characters written. */
    @JvmStatic
    fun d(tag: String, msg: String): Int {
        println(msg)
        return tag.length + msg.length
    }
}
