/*
 * Stand-in: the OAID device-id service. Not rebuilt here; it makes a device id once, keeps it in the app's
 * preferences, and logs each call.
 */
package magic.oaid

import android.content.Context
import androidx.core.content.edit
import launcher.core.sdk.impl.util.Logger
import java.util.UUID

object MagicOAID {
    private lateinit var context: Context

    fun init(context: Context, debug: Boolean) {
        this.context = context
        Logger.log("MagicOAID.init")
    }

    /** The device's id: made on the first call and kept from then on. */
    fun getOAID(): String {
        val sp = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return sp.getString("udi", null) ?: UUID.randomUUID().toString().also { sp.edit { putString("udi", it) } }
    }
}
