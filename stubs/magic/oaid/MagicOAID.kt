/*
 * Stand-in: the OAID device-id service. Not rebuilt here; it lets the program's code run and logs each call.
 */
package magic.oaid

import android.content.Context
import launcher.core.sdk.impl.util.Logger

object MagicOAID {
    fun init(context: Context, debug: Boolean) = Logger.log("MagicOAID.init")
}
