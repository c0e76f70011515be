package utils.webview

import ad.helper.EventReporter
import android.net.Uri
import com.zm.sdk.launcher.infomation.InformationCenter
import selviria.device.Device

/** The page's url with the app's ids the pages read: app_id, qid (channel) and udi (device). */
fun String.wrapUrl(): String = Uri.parse(this).buildUpon()
    .appendQueryParameter("app_id", InformationCenter.getAppId())
    .appendQueryParameter("qid", Device.getQID())
    .appendQueryParameter("udi", Device.getUDI())
    .build().toString()

/** Reports that the page at this url was opened. */
fun String.trackUrl() = EventReporter.report("h5_url", listOf(this))
