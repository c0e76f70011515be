/*
 * Stand-in: the company's ad backend, which can't be had here. A small HTTP server on loopback that
 * answers from its data file, computing each answer from the request:
 * - POST /strategy_dialog/get_list: the cloud-control dialogs of the app named by the Host-Key header;
 * - GET /app/list: the ssp entries whose ssp_name starts with the request's filter, as JSON;
 * - GET /app/list/v2: the same, deflated and RC4-encoded with the key the client derives
 *   (MD5 of the body's length, then the salt);
 * - POST /report: records the event; GET /user_click?code=: records the decoded DSP record;
 * - GET /search/image_ad, /search/reward_video_ad?data=: decodes the request (Base64 JSON: groupId and
 *   type) and answers code 0 with the ads of that group and type from "dsp_ads", 10001 for a bad
 *   request or 10002 for an unknown group;
 * - GET /<name>.png: the ads' images, the files beside the data file.
 */
package server

import ad.utils.RC4Utils
import android.util.Base64
import com.qq.e.comm.util.Md5Util
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.DeflaterOutputStream

class AdServer(private val dataFile: File) {
    private companion object {
        const val SALT = "d9c2967765305ff512a5ab979ed1f7a071e2eb207b542dabe6257dc98bea690097c9c694d99f729e1a48940d0b386a9b"
        const val DSP_KEY = "YOUR_RC4_KEY"
    }

    /** Events sent to /report, as JSON. */
    val reports = CopyOnWriteArrayList<JSONObject>()

    /** DSP records sent to /user_click, decoded. */
    val clicks = CopyOnWriteArrayList<String>()

    private var server: HttpServer? = null
    private var port = 0

    val url get() = "http://localhost:$port"

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        port = server!!.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun data() = JSONObject(dataFile.readText())

    // The clients put Base64 in queries as it is: '+' stays '+'.
    private fun query(exchange: HttpExchange) = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=").replace("+", "%2B"), "UTF-8") }

    private fun dialogs(app: String): String {
        val all = data().getJSONArray("dialogs")
        return JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("app") == app }).toString()
    }

    private fun answer(exchange: HttpExchange) {
        val query = query(exchange)
        when (exchange.requestURI.path) {
            "/strategy_dialog/get_list" -> send(exchange, 200, dialogs(exchange.requestHeaders.getFirst("Host-Key").orEmpty()).toByteArray())
            "/app/list" -> send(exchange, 200, configList(query["filter"].orEmpty()).toByteArray())
            "/app/list/v2" -> send(exchange, 200, encode(configList(query["filter"].orEmpty())))
            "/report" -> {
                reports += JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                send(exchange, 200, "{}".toByteArray())
            }
            "/user_click" -> {
                val code = Base64.decode(query["code"].orEmpty(), Base64.NO_WRAP)
                clicks += RC4Utils(DSP_KEY.toByteArray()).encrypt(code).toString(Charsets.UTF_8)
                send(exchange, 200, "{}".toByteArray())
            }
            "/search/image_ad", "/search/reward_video_ad" -> send(exchange, 200, dspAds(query["data"]).toByteArray())
            else -> dataFile.resolveSibling(exchange.requestURI.path.trimStart('/')).takeIf { it.name.endsWith(".png") && it.isFile }
                ?.let { send(exchange, 200, it.readBytes()) } ?: send(exchange, 404, "{}".toByteArray())
        }
    }

    private fun configList(filter: String): String {
        val all = data()
        val entries = all.getJSONArray("data")
        val picked = JSONArray()
        for (i in 0 until entries.length()) {
            if (entries.getJSONObject(i).optString("ssp_name").startsWith(filter)) picked.put(entries.get(i))
        }
        return JSONObject().put("cache_time", all.optLong("cache_time", 1000L * 3600 * 24)).put("data", picked).toString()
    }

    private fun dspAds(encoded: String?): String {
        val request = runCatching { JSONObject(String(Base64.decode(encoded, Base64.DEFAULT))) }.getOrNull()
            ?: return JSONObject().put("code", 10001).put("msg", "bad request").toString()
        val group = request.optString("groupId")
        val all = data().getJSONObject("dsp_ads").optJSONArray(group)
            ?: return JSONObject().put("code", 10002).put("msg", "no ad group $group").toString()
        val ads = JSONArray()
        for (i in 0 until all.length()) {
            val ad = all.getJSONObject(i)
            // An image beside the data file is served by this server: its path becomes an address.
            if (ad.optString("image_url").startsWith("/")) ad.put("image_url", url + ad.getString("image_url"))
            if (ad.optString("type") == request.optString("type")) ads.put(ad)
        }
        return JSONObject().put("code", 0).put("msg", "ok").put("result", JSONObject().put("ads", ads)).toString()
    }

    private fun encode(text: String): ByteArray {
        val compressed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
        return RC4Utils((Md5Util.encode(compressed.size.toString()) + SALT).toByteArray()).encrypt(compressed)
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
