/*
 * Stand-in: the ad network SDK's MD5 helper (not served); hands on to MessageDigest: lower-case hex.
 */
package com.qq.e.comm.util

import java.security.MessageDigest

object Md5Util {
    fun encode(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
