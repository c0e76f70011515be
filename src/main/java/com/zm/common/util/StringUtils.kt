/*
 * Tells whether a text is null or has no characters.
 */
package com.zm.common.util

object StringUtils {
    fun isEmpty(s: CharSequence?) = s.isNullOrEmpty()
}
