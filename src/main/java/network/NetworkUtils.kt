/*
 * Reports whether the device has a connected network.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import com.zm.common.BaseApplication

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean =
        (BaseApplication.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
