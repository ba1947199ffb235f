/*
 * Makes a dash-joined random passphrase, five groups of four by default, with each character
 * chosen by one random byte reduced modulo the alphabet length.
 */
package work.starlings.android.keep

object KeepPassphrase {

    private const val ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

    fun generate(groups: Int = 5, groupLength: Int = 4): String {
        val bytes = KeepCrypto.randomBytes(groups * groupLength)
        var next = 0
        return (0 until groups).joinToString("-") {
            buildString {
                repeat(groupLength) {
                    append(ALPHABET[(bytes[next++].toInt() and 0xff) % ALPHABET.length])
                }
            }
        }
    }
}
