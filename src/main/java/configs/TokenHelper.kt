package configs

import android.content.Context
import com.zm.common.Kue

/** The signed-in user's token, saved as "Bearer <token>" under SAVE_TOKEN in the app's settings. */
object TokenHelper {
    fun getTokenWithoutBearer(context: Context): String = Kue.kue.sp.getString("SAVE_TOKEN", "")!!.removePrefix("Bearer ")
}
