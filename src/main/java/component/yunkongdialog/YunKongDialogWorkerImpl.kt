package component.yunkongdialog

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zm.common.util.LogUtils
import data.YunKongDialogEntity
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn

/** Polls with [PollingAndPickFlow] and shows the queued dialogs one at a time. */
class YunKongDialogWorkerImpl : IYunKongDialogWorker {
    val mTAG = "YunKongDialogWorker"
    val mDialogQueue = ConcurrentLinkedQueue<YunKongDialogEntity>()

    /** The interval between picks. */
    val mWorker1RefreshDelayDef = 3000L

    /** The shorter interval that looks again while a dialog is still shown. */
    val mWorker1RefreshDelayObserver = 1000L

    @Volatile
    var mWorker1RefreshDelay = mWorker1RefreshDelayDef

    @Volatile
    var mPolling = false

    private var consumer: DialogConsumer<out Fragment, out ViewGroup>? = null
    private var job: Job? = null
    private var shown: YunKongDialog? = null

    override fun start(entities: List<YunKongDialogEntity>, consumer: DialogConsumer<out Fragment, out ViewGroup>, polling: Boolean) {
        cancel()
        mDialogQueue.clear()
        mDialogQueue.addAll(entities)
        this.consumer = consumer
        mPolling = polling
        job = flow(PollingAndPickFlow(this)).launchIn(MainScope())
    }

    override fun resume() {
        mPolling = true
    }

    override fun pause() {
        mPolling = false
    }

    override fun cancel() {
        job?.cancel()
    }

    /** Shows the next dialog on the host, unless the last one is still shown. */
    fun pickOnce(collector: FlowCollector<Any?>) {
        if (shown?.isAdded == true) {
            mWorker1RefreshDelay = mWorker1RefreshDelayObserver
            return
        }
        val entity = mDialogQueue.poll() ?: return
        LogUtils.tag(mTAG).i("pickOnce show ${entity.img_url}")
        shown = YunKongDialog.createInstance(entity.img_url).also { it.show(consumer!!.consumer.childFragmentManager, mTAG) }
    }
}
