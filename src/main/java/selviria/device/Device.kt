package selviria.device

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/**
 * The device's ids: the channel id (QID) the app was given, and a device id (UDI) made once
 * consent is given and kept from then on; "" before consent.
 */
object Device {
    private lateinit var context: Context
    private var qid = ""
    private var agreed: () -> Boolean = { false }

    fun init(context: Context, qid: String, appId: String, agreed: () -> Boolean) {
        this.context = context
        this.qid = qid
        this.agreed = agreed
    }

    fun getQID() = qid

    fun getUDI(): String {
        if (!::context.isInitialized || !agreed()) return ""
        val sp = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return sp.getString("udi", null) ?: UUID.randomUUID().toString().also { sp.edit { putString("udi", it) } }
    }
}
