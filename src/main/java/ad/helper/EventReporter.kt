package ad.helper

import com.zm.common.util.LogUtils

/** The app's event reporter: an event and its values, to the app's log. */
object EventReporter {
    fun report(event: String, values: List<String?>) = LogUtils.tag("EventReporter").i("$event $values")
}
