package ad.utils

import android.content.Context
import androidx.core.content.edit

/** When the ad config was last loaded and how long it keeps, and when the pool last checked. */
object AdTimeStore {
    private fun sp(context: Context) = context.getSharedPreferences("ad_time_store", Context.MODE_PRIVATE)

    fun markUpdated(context: Context, time: Long) = sp(context).edit { putLong("config_time", time) }

    fun saveCacheTime(context: Context, duration: Long) = sp(context).edit { putLong("cache_time", duration) }

    fun getConfigTime(context: Context) = sp(context).getLong("config_time", 0L)

    fun getConfigExpireDuration(context: Context) = sp(context).getLong("cache_time", 1000L * 3600 * 24)

    fun saveLastCheckTime(context: Context, time: Long) = sp(context).edit { putLong("last_check_time", time) }

    fun getLastCheckTime(context: Context) = sp(context).getLong("last_check_time", 0L)
}
