/*
 * Stand-in: the decoder of the app's hidden asset config. By the project's rule no working decoder
 * is written and no default_config.txt ships: every input yields "", so the asset step yields nothing.
 */
package ad.utils

object StringCipher {
    fun decode(data: ByteArray) = ""
}
