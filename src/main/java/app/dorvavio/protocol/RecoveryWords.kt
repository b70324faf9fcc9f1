package app.dorvavio.protocol

import java.security.MessageDigest

/**
 * A 32-byte key as 24 words to write down, and back. Each word is consonant-vowel-consonant-vowel
 * from 16 consonants and 4 vowels, 12 bits ("bado", "lizu", …), so no word list is needed:
 * 24 words carry the 256 key bits plus a 32-bit checksum (the first 4 bytes of SHA-256 of the
 * key), and a wrong or mistyped word does not decode.
 */
object RecoveryWords {
    private const val CONSONANTS = "bdfghjklmnprstvz"
    private const val VOWELS = "aiou"
    private const val WORDS = 24

    fun encode(key: ByteArray): List<String> {
        require(key.size == 32) { "a recovery key is 32 bytes" }
        val all = key + checksum(key)
        return (0 until WORDS).map { w ->
            // Two words per three bytes.
            val b = 3 * (w / 2)
            val v = if (w % 2 == 0) {
                (u(all[b]) shl 4) or (u(all[b + 1]) shr 4)
            } else {
                ((u(all[b + 1]) and 0xf) shl 8) or u(all[b + 2])
            }
            word(v)
        }
    }

    /**
     * The key in [text] (any case, spaces and line breaks, the printed "1." numbers allowed),
     * or null unless it is 24 valid words whose checksum matches.
     */
    fun decode(text: String): ByteArray? {
        val words = text.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() && !it.matches(Regex("\\d+\\.?")) }
        if (words.size != WORDS) return null
        val values = words.map { value(it) ?: return null }
        val all = ByteArray(36)
        for (p in 0 until WORDS / 2) {
            val a = values[2 * p]
            val b = values[2 * p + 1]
            all[3 * p] = (a shr 4).toByte()
            all[3 * p + 1] = (((a and 0xf) shl 4) or (b shr 8)).toByte()
            all[3 * p + 2] = b.toByte()
        }
        val key = all.copyOf(32)
        return key.takeIf { checksum(it).contentEquals(all.copyOfRange(32, 36)) }
    }

    private fun u(b: Byte) = b.toInt() and 0xff

    private fun checksum(key: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(key).copyOf(4)

    private fun word(v: Int): String = buildString {
        append(CONSONANTS[v shr 8 and 0xf]).append(VOWELS[v shr 6 and 0x3])
        append(CONSONANTS[v shr 2 and 0xf]).append(VOWELS[v and 0x3])
    }

    private fun value(word: String): Int? {
        if (word.length != 4) return null
        val c1 = CONSONANTS.indexOf(word[0])
        val v1 = VOWELS.indexOf(word[1])
        val c2 = CONSONANTS.indexOf(word[2])
        val v2 = VOWELS.indexOf(word[3])
        if (c1 < 0 || v1 < 0 || c2 < 0 || v2 < 0) return null
        return (c1 shl 8) or (v1 shl 6) or (c2 shl 2) or v2
    }
}
