/*
 * Collects device and network details for ad code, using the context supplied by AdViewFactory: a
 * network label, the app version, the OS release, the screen size, device identifiers and
 * connectivity. Everything sits in a companion object, so all callers share one copy. The version
 * and screen size are cached after the first successful read. The identifiers and network state
 * are queried again on every call. Network lookups go through getNetworkTypeSafe, which wraps the
 * private lookup so that a failure becomes an empty string.
 */
package ad.utils

import ad.AdViewFactory
import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
import android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B
import android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
import android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP
import android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
import android.telephony.TelephonyManager.NETWORK_TYPE_IDEN
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import android.view.WindowManager
import selviria.device.Device

class AdConstants {
    companion object {
        /**
         * Returns the Wi-Fi SSID, a 2G/3G/4G label, or the raw mobile subtype name. It returns the
         * no-network label when there is no active network, when that network is not available, or
         * when its type is neither Wi-Fi nor mobile.
         */
        @Suppress("SameParameterValue")
        private fun getNetworkType(context: Context): String {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.activeNetworkInfo?.let { info ->
                if (!info.isAvailable) return "无网络"
                when (info.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        // The SSID comes back wrapped in quotes, which are stripped, so "Office"
                        // becomes Office. Any SSID containing unknown is reported as wifi. This
                        // branch reads the Wi-Fi service through AdViewFactory's application
                        // context rather than the context passed in.
                        return (AdViewFactory.getContext().applicationContext
                            .getSystemService(Context.WIFI_SERVICE) as WifiManager)
                            .connectionInfo.ssid.replace("\"", "")
                            .let { if (it.contains("unknown")) "wifi" else it }
                    }

                    ConnectivityManager.TYPE_MOBILE -> {
                        val type = info.subtypeName
                        // Subtypes not listed fall back to the subtype name. TD-SCDMA, WCDMA or
                        // CDMA2000, in any letter case, count as 3G, and any other name is
                        // returned unchanged.
                        return when (info.subtype) {
                            NETWORK_TYPE_LTE -> "4G"
                            NETWORK_TYPE_HSPA, NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA,
                            NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A, NETWORK_TYPE_EHRPD,
                            NETWORK_TYPE_EVDO_B, NETWORK_TYPE_HSPAP -> "3G"

                            NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA,
                            NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN -> "2G"
                            else -> if (type.equals("TD-SCDMA", ignoreCase = true) ||
                                type.equals("WCDMA", ignoreCase = true) ||
                                type.equals("CDMA2000", ignoreCase = true)
                            ) "3G" else type
                        }
                    }

                    else -> return "无网络"
                }
            }
            return "无网络"
        }


        /**
         * Any exception from the lookup, such as a failed system-service cast, yields an empty
         * string instead of propagating to the caller.
         */
        fun getNetworkTypeSafe(): String =
            runCatching { getNetworkType(AdViewFactory.getContext()) }.getOrDefault("")


        /**
         * Read once, on first access, from the installed package info of the app's own package.
         */
        val version: String by lazy {
            AdViewFactory.getContext().packageManager.getPackageInfo(
                AdViewFactory.getContext().packageName, 0
            ).versionName
        }

        val osRelease = Build.VERSION.RELEASE

        // Computed lazily from the default display the first time it is read while empty.
        @Suppress("DEPRECATION")
        var screenSize: String = ""
            get() {
                // Empty means not yet measured. A failed or zero-sized measurement leaves the
                // field empty, so the next read tries again.
                if (field.isEmpty()) {
                    runCatching {
                        val point = Point().also { size ->
                            (AdViewFactory.getContext()
                                .getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                                ?.defaultDisplay?.getSize(size)
                        }
                        val x = point.x
                        val y = point.y
                        // A 1080 by 2340 display gives "1080*2340"; a zero width or height is
                        // treated as unknown and stored as empty.
                        field = if (x == 0 || y == 0) "" else "$x*$y"
                    }
                }
                return field
            }

        /**
         * The getter ignores the stored value and asks Device on every read. The setter is
         * private, so outside code cannot overwrite the value.
         */
        var udi: String = Device.getUDI()
            get() = Device.getUDI()
            private set
        /**
         * Like udi, this is re-read from Device on each access.
         */
        var qid: String = Device.getQID()
            get() = Device.getQID()
            private set
        var count = 0
            set(value) {
                // Non-positive values are ignored.
                if (value > 0) field = value
            }

        /**
         * Returns false when there is no active network at all.
         */
        fun isConnected(): Boolean {
            val manager = AdViewFactory.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected ?: false
        }
    }
}
