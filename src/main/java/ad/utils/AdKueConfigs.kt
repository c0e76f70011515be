/*
 * Shared helpers for ad code. A lazily created preferences file and HTTP client are exposed as Kue
 * extensions. A lookup walks context wrappers to the hosting Activity, and an ImageView extension
 * uses it to skip loading when that Activity is already destroyed; otherwise it loads a rounded
 * image with Glide.
 */
package ad.utils

import ad.AdViewFactory
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.zm.common.Kue
import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import org.json.JSONObject

private val sharedPrefs: SharedPreferences by lazy { AdViewFactory.getContext().getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE) }

/**
 * Configures the shared KueOkHttp.default instance on first use. Because of this, the timeout and
 * the interceptor that rewrites each request body as the JSON text of its data are added only
 * once, and every other user of that instance gets them too.
 */
private val adHttp: KueOkHttp by lazy {
    KueOkHttp.default.configs {
        timeout = 30000L
    }
    KueOkHttp.default.interceptors.request.use { config ->
        config.body = JSONObject(config.data).toString()
    }
    return@lazy KueOkHttp.default
}

fun Kue.getAdHttp() = adHttp

fun Kue.getSharedPrefs() = sharedPrefs

fun findActivity(context: Context?): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

@SuppressLint("CheckResult")
fun ImageView.loadImage(
    url: String?,
    placeholderId: Int? = null,
    listener: RequestListener<Drawable>? = null,
    radius: Float = 1f
) {
    val activity = findActivity(context)
    if (activity != null && activity.isDestroyed) return
    Glide.with(this)
        .asDrawable()
        .load(url)
        .thumbnail()
        .apply(RequestOptions().apply {
            placeholderId?.let { placeholder(it) }
            // The radius is truncated to whole pixels, so 2.7f gives 2.
            transform(RoundedCorners(radius.toInt()))
        }).let { builder ->
            listener?.let { builder.listener(it) } ?: builder
        }.into(this)
}
