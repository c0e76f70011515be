package ad

import server.AdServer
import java.io.File

/** One stand-in ad server for the test JVM: the SDK reads its URL once. */
object AdTestServer {
    val server: AdServer by lazy {
        AdServer(File("stubs/server/ads.json")).start().also { System.setProperty("ad.server", it.url) }
    }
}
