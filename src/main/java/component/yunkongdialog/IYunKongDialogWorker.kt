package component.yunkongdialog

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import data.YunKongDialogEntity

/** Shows the cloud-control dialogs on a host, one by one, while polling. */
interface IYunKongDialogWorker {
    /** Queues [entities] for [consumer] and starts polling; it picks only while [polling]. */
    fun start(entities: List<YunKongDialogEntity>, consumer: DialogConsumer<out Fragment, out ViewGroup>, polling: Boolean)

    fun resume()

    fun pause()

    fun cancel()
}
