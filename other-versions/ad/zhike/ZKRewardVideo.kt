/*
 * Downloads a reward video into Glide's file cache as soon as an instance is built, and tells a
 * listener whether it is ready or has failed. The Glide callbacks set cacheStatus and the cached
 * flag, and the listener setter reads that flag, so a listener can be set before or after the
 * download ends. show opens ZKRewardVideoActivity for the slot.
 */
package ad.zhike

import ad.repository.AdConfigManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ZKRewardVideo(private val context: Context, val adSlot: ZKAdSlot) {
    // 0 once the video is cached, 404 if loading it failed
    var cacheStatus = 0


    private var cached: Boolean = false

    /**
     * Only success is replayed here; a listener set after a failed load gets no onError and has to
     * check cacheStatus.
     */
    var listener: RewardVideoAdListener? = null
        set(value) {
            field = value
            if (cached) value?.onRewardVideoCached()
        }
    private fun cacheVideo() {
        GlobalScope.launch {
            Glide.with(context)
                .asFile()
                .addListener(object : RequestListener<File?> {
                    override fun onResourceReady(
                        resource: File?,
                        model: Any?,
                        target: Target<File?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        cacheStatus = 0
                        // The flag limits onRewardVideoCached to one call per instance, even if
                        // Glide reports the resource again.
                        if (!cached) {
                            listener?.onRewardVideoCached()
                            cached = true
                        }
                        // Returning false lets Glide go on to complete the submitted request as
                        // usual.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<File?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        cacheStatus = 404
                        listener?.onError(404, "cacheVideo onLoadFailed")
                        return false
                    }
                })
                .load(adSlot.main_video_1)
                .submit()
        }

    }

    companion object {
        /**
         * This field is static, so the last call to setInteractionListener on any instance
         * replaces the listener for all instances.
         */
        var globalInteractionListener: RewardAdInteractionListener? = null
    }

    init {
        // A load finishing before listener is assigned is reported when it is assigned.
        cacheVideo()
    }

    fun setInteractionListener(listener: RewardAdInteractionListener) {
        globalInteractionListener = listener
    }

    /**
     * A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and the slot is
     * passed as Gson JSON under the extra key adSlot.
     */
    fun show(context: Context) {
        val intent = Intent(context, ZKRewardVideoActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val bundle = Bundle()
        bundle.putString("adSlot", AdConfigManager.gson.toJson(adSlot))
        intent.putExtras(bundle)
        context.startActivity(intent)
    }

}
