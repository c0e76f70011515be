/*
 * encrypt builds a fresh state table on every call, so one RC4Utils can be reused for many inputs.
 * The output is as long as the input, and an empty key fails with division by zero.
 */
package ad.utils

/** RC4: the same call encrypts and decrypts. */
class RC4Utils(private val key: ByteArray) {
    companion object {
        fun encoding(data: String, key: String) = RC4Utils(key.toByteArray()).encrypt(data.toByteArray())
    }

    fun encrypt(data: ByteArray): ByteArray {
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            j = (j + s[i] + (key[i % key.size].toInt() and 0xff)) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
        }
        var i = 0
        j = 0
        return ByteArray(data.size) { n ->
            i = (i + 1) and 0xff
            j = (j + s[i]) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
            (data[n].toInt() xor s[(s[i] + s[j]) and 0xff]).toByte()
        }
    }
}
