package configs

import android.content.Context
import android.content.SharedPreferences
import com.zm.common.BaseApplication
import com.zm.common.Kue

/** The app's own settings. */
fun Kue.getSp(): SharedPreferences = BaseApplication.app.getSharedPreferences("kue_sp", Context.MODE_PRIVATE)

/**
 * Renames the Java getter to sp, so it does not clash with the extension function getSp on the
 * JVM.
 */
@get:JvmName("sp")
val Kue.sp: SharedPreferences
    get() = getSp()
