package app.dorvavio.home

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders a URL as a QR code made of block glyphs, so a link can be scanned
 *  straight off the terminal. Two module rows pack into one text line with
 *  half-block characters, which keeps the code roughly square. */
object TerminalQr {

    /** The module grid (true = dark). */
    fun matrix(text: String, size: Int = 0): BitMatrix =
        QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L, EncodeHintType.MARGIN to 2),
        )

    fun render(text: String): String {
        val m = matrix(text)
        val sb = StringBuilder()
        var y = 0
        while (y < m.height) {
            for (x in 0 until m.width) {
                val top = m.get(x, y)
                val bot = if (y + 1 < m.height) m.get(x, y + 1) else false
                // The glyphs paint the light modules, so the dark modules
                // show as the terminal background.
                sb.append(
                    when {
                        !top && !bot -> '\u2588'   // full block
                        !top -> '\u2580'           // upper half
                        !bot -> '\u2584'           // lower half
                        else -> ' '
                    },
                )
            }
            sb.append('\n')
            y += 2
        }
        return sb.toString()
    }
}
