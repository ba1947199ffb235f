package work.starlings.android.keep

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A TOTP seed, read from a bare base32 string or an `otpauth://` URI.
 */
class KeepTOTP private constructor(
    internal val secret: ByteArray,
    val digits: Int,
    val period: Int,
    val algorithm: Algorithm,
    val issuer: String?,
    val account: String?,
) {
    /** HMAC-based one-time code (RFC 4226/6238) for the given time. */
    fun code(epochSeconds: Long = System.currentTimeMillis() / 1000): String {
        // Every second in one window gives the same counter. For example, 59 / 30 = 1 and 60 / 30
        // = 2.
        val counter = epochSeconds / period
        // Encodes the counter as 8 big-endian bytes: index 0 shifts by 56 and index 7 by 0.
        val message = ByteArray(8) { ((counter ushr (8 * (7 - it))) and 0xFF).toByte() }

        val mac = Mac.getInstance(algorithm.mac)
        mac.init(SecretKeySpec(secret, algorithm.mac))
        val hash = mac.doFinal(message)

        // The low 4 bits of the last byte choose a start offset from 0 to 15. The highest byte
        // read is offset + 3 = 18, which lies inside even the 20-byte SHA1 hash.
        val offset = hash[hash.size - 1].toInt() and 0x0F
        // Masking the first byte with 0x7F clears the sign bit, so the result is a non-negative
        // 31-bit value.
        val truncated = (((hash[offset].toInt() and 0x7F) shl 24) or
            ((hash[offset + 1].toInt() and 0xFF) shl 16) or
            ((hash[offset + 2].toInt() and 0xFF) shl 8) or
            (hash[offset + 3].toInt() and 0xFF))

        // The modulus is a Long equal to 10^digits, so 6 digits gives 1000000. `padStart` keeps
        // leading zeros, so 42 becomes "000042".
        var modulus = 1L
        repeat(digits) { modulus *= 10 }
        return (truncated % modulus).toString().padStart(digits, '0')
    }

    /**
     * At epoch 59 with period 30 this returns 30 - 29 = 1. At exactly 60 it returns a full 30.
     */
    fun secondsRemaining(epochSeconds: Long = System.currentTimeMillis() / 1000): Int =
        period - (epochSeconds % period).toInt()

    /** A standard `otpauth://` URI for this seed. */
    val uri: String
        get() {
            // The label is "issuer:account", or either part alone. It becomes "Keep" when both are
            // null.
            val label = listOfNotNull(issuer, account).joinToString(":").ifEmpty { "Keep" }
            val params = mutableListOf<Pair<String, String>>()
            params += "secret" to base32Encode(secret)
            issuer?.let { params += "issuer" to it }
            if (algorithm != Algorithm.SHA1) params += "algorithm" to algorithm.wire
            if (digits != 6) params += "digits" to digits.toString()
            if (period != 30) params += "period" to period.toString()

            val query = params.joinToString("&") { (key, value) -> "$key=${queryEncode(value)}" }
            return "otpauth://totp/${pathEncode(label)}?$query"
        }

    /**
     * Arrays compare by identity, so the secret needs `contentEquals`.
     */
    override fun equals(other: Any?): Boolean =
        other is KeepTOTP && other.secret.contentEquals(secret) &&
            other.digits == digits && other.period == period && other.algorithm == algorithm &&
            other.issuer == issuer && other.account == account

    /**
     * Hashes only the secret, which stays consistent with `equals` because equal seeds share equal
     * secrets.
     */
    override fun hashCode(): Int = secret.contentHashCode()

    /** Never includes the seed itself. */
    override fun toString(): String = "KeepTOTP(…)"

    /**
     * `wire` is the name used in the URI. `mac` is the name passed to `Mac.getInstance`.
     */
    enum class Algorithm(val wire: String, internal val mac: String) {
        SHA1("SHA1", "HmacSHA1"),
        SHA256("SHA256", "HmacSHA256"),
        SHA512("SHA512", "HmacSHA512"),
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /**
         * Accepts a bare seed (`JBSWY3DP…`) or an `otpauth://` URI. Anything else returns null.
         */
        fun parse(text: String): KeepTOTP? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            return if (trimmed.lowercase().startsWith("otpauth://")) {
                parseUri(trimmed)
            } else {
                // Input that decodes to no bytes, such as "====", is rejected like invalid base32.
                val secret = base32Decode(trimmed)?.takeIf { it.isNotEmpty() } ?: return null
                KeepTOTP(secret, 6, 30, Algorithm.SHA1, null, null)
            }
        }

        private fun parseUri(uri: String): KeepTOTP? {
            val parsed = runCatching { URI(uri) }.getOrNull() ?: return null
            if (parsed.host?.lowercase() != "totp") return null

            val params = mutableMapOf<String, String>()
            parsed.rawQuery?.split('&')?.forEach { pair ->
                if (pair.isEmpty()) return@forEach
                val split = pair.indexOf('=')
                // Keys are lowercased and values are not. `putIfAbsent` keeps the first of any
                // duplicate keys.
                val key = decode(if (split < 0) pair else pair.substring(0, split)).lowercase()
                val value = if (split < 0) "" else decode(pair.substring(split + 1))
                params.putIfAbsent(key, value)
            }

            val secret = params["secret"]?.let { base32Decode(it) }?.takeIf { it.isNotEmpty() }
                ?: return null

            val label = percentDecode((parsed.rawPath ?: "").removePrefix("/"))
            // "Acme:alice" splits into issuer "Acme" and account "alice". A label with no colon
            // yields only an account. An `issuer` query parameter takes precedence over the label
            // prefix.
            val parts = label.split(':', limit = 2).map { it.trim() }

            // Rejects a period of 0 or less, since `code` divides by it. Also rejects a digit
            // count outside 1..9.
            return KeepTOTP(
                secret = secret,
                digits = params["digits"]?.toIntOrNull() ?: 6,
                period = params["period"]?.toIntOrNull() ?: 30,
                algorithm = Algorithm.entries.find { it.wire == (params["algorithm"] ?: "SHA1").uppercase() }
                    ?: Algorithm.SHA1,
                issuer = params["issuer"] ?: if (parts.size == 2) parts[0] else null,
                account = if (parts.size == 2) parts[1] else parts.firstOrNull(),
            ).takeIf { it.digits in 1..9 && it.period > 0 }
        }

        /** Ignores case, spaces, dashes and padding. */
        internal fun base32Decode(text: String): ByteArray? {
            val cleaned = text.uppercase().filter { it != ' ' && it != '-' && it != '=' }
            val out = ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (char in cleaned) {
                val value = ALPHABET.indexOf(char)
                if (value < 0) return null
                // Each character adds 5 bits, and a byte is written once 8 are buffered. For "MY",
                // M=12 then Y=24 gives buffer 408 with 10 bits, which writes 408 >> 2 = 102 and
                // leaves 2 bits.
                buffer = (buffer shl 5) or value
                bits += 5
                if (bits >= 8) {
                    out.write((buffer shr (bits - 8)) and 0xFF)
                    bits -= 8
                }
                // Masking keeps the buffer small. Pending bits never exceed 12, so no unread bits
                // are lost. Fewer than 8 leftover bits at the end are dropped.
                buffer = buffer and ((1 shl 16) - 1)
            }
            return out.toByteArray()
        }

        internal fun base32Encode(data: ByteArray): String {
            val sb = StringBuilder()
            var buffer = 0
            var bits = 0
            for (byte in data) {
                buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    sb.append(ALPHABET[(buffer shr (bits - 5)) and 0x1F])
                    bits -= 5
                }
                buffer = buffer and ((1 shl 16) - 1)
            }
            // Zero-pads the final partial group. One input byte leaves 3 bits, shifted left by 2
            // into a second character. No "=" padding is written.
            if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
            return sb.toString()
        }

        private fun decode(s: String): String = percentDecode(s)

        /** Keeps a literal `+`; falls back to the input if it can't be decoded. */
        private fun percentDecode(s: String): String =
            runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

        /** Path segments keep `:`, which separates issuer and account in the label. */
        private fun pathEncode(s: String): String = buildString {
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                val i = byte.toInt() and 0xFF
                val c = i.toChar()
                // Only ASCII unreserved characters and path-safe delimiters pass through
                // unchanged. Each UTF-8 byte of other text becomes a %XX escape.
                if (i < 128 && (c.isLetterOrDigit() || c in "-._~!\$&'()*+,;=:@")) append(c)
                else append("%%%02X".format(i))
            }
        }

        private fun queryEncode(s: String): String = buildString {
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                val i = byte.toInt() and 0xFF
                val c = i.toChar()
                // `&` and `=` are absent here, so values cannot split the key=value pairs they sit
                // in.
                if (i < 128 && (c.isLetterOrDigit() || c in "-._~!\$'()*+,;:@/?")) append(c)
                else append("%%%02X".format(i))
            }
        }
    }
}
