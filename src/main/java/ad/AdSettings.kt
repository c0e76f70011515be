package ad

import android.content.pm.ApplicationInfo
import selviria.ad.R

/**
 * The ad SDK's settings, from the app's resources (res/values/ad_settings.xml). The server URL may
 * be overridden for runs and tests with the system property "ad.server".
 */
object AdSettings {
    private val res get() = AdViewFactory.getContext().resources

    fun baseAdApi(): String = System.getProperty("ad.server") ?: res.getString(R.string.ad_server)

    fun baseReportApi() = baseAdApi()

    fun isTestMode() = res.getBoolean(R.bool.ad_test_mode)

    fun testData(): String = res.getString(R.string.ad_test_data)

    fun deviceKey(): String = res.getString(R.string.ad_device_key)

    fun appId(): String = res.getString(R.string.ad_app_id)

    fun configFilter(): String = res.getString(R.string.ad_config_filter)

    fun isDebug() = AdViewFactory.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    val baseUrl get() = baseAdApi()

    val reportBaseUrl get() = baseReportApi()

    val appId get() = appId()
}

/** The same settings, under the names some callers use. */
object AdEnvironment {
    val current = AdSettings
}

object AppConfig {
    val app = AdSettings
}

val AdEnv = AdSettings
