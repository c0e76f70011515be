/*
 * Formats the current moment with the device's default locale.
 */
package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatHelper {
    /** Now, in the given pattern. */
    fun formatDate(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())

    /**
     * Today's date as a zero-padded year-month-day string.
     */
    fun today() = formatDate("yyyy-MM-dd")
}
