package ad

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import server.AdServer
import java.io.File

/** One stand-in ad server for the test JVM: the SDK reads its URL once. */
object AdTestServer {
    val server: AdServer by lazy {
        AdServer(File("stubs/server/ads.json")).start().also { System.setProperty("ad.server", it.url) }
    }
}

/** Runs the main looper (where the SDK answers) until [condition] holds or [millis] pass; tells which. */
fun idleUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return condition()
}
