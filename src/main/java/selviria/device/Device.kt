package selviria.device

import android.content.Context
import magic.oaid.MagicOAID

/**
 * The device's ids: the channel id (QID) the app was given, and the device id (UDI) that the device-id
 * service keeps, once consent is given; "" before consent.
 */
object Device {
    private var qid = ""
    private var agreed: () -> Boolean = { false }

    fun init(context: Context, qid: String, appId: String, agreed: () -> Boolean) {
        this.qid = qid
        this.agreed = agreed
    }

    fun getQID() = qid

    fun getUDI() = if (agreed()) MagicOAID.getOAID() else ""
}
