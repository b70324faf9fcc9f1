package app.dorvavio.android.transport

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A timestamped, observable transport diagnostic. Written to logcat under tag `dorvavio-transport`
 * AND kept as a rolling list of the last 200 lines.
 */
class TransportLog {
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    fun note(line: String) {
        Log.d(TAG, line)
        val stamped = "${fmt.format(Date())} $line"
        _lines.update { (it + stamped).takeLast(200) }
    }

    companion object { const val TAG = "dorvavio-transport" }
}
