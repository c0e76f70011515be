/*
 * Runs a polling loop as a flow body on the Default dispatcher. After one initial wait of the
 * worker's refresh delay, it calls the worker's pickOnce on the main dispatcher whenever mPolling
 * is set, then waits again. The loop ends when the coroutine is no longer active or the dialog
 * queue is empty; both are checked before every wait.
 */
package component.yunkongdialog

import com.zm.common.util.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * 轮询计时并抉择事件，间隔为[YunKongDialogWorkerImpl.mWorker1RefreshDelay]毫秒
 */
class PollingAndPickFlow(private val worker: YunKongDialogWorkerImpl) : suspend (FlowCollector<Any?>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Any?>) {
        withContext(Dispatchers.Default) {
            Poll(worker, collector).poll(this)
        }
    }

    /**
     * 轮询计时，协程存活且队列不为空时继续
     */
    class Poll(private val worker: YunKongDialogWorkerImpl, private val collector: FlowCollector<Any?>) {

        suspend fun poll(scope: CoroutineScope) {
            if (!scope.isActive) {
                return
            }
            //最开始延时一次
            if (worker.mDialogQueue.isEmpty()) {//为空则返回
                return
            }
            delay(worker.mWorker1RefreshDelay)
            while (true) {
                //刷新间隔等于观察间隔时恢复为默认间隔
                if (worker.mWorker1RefreshDelay == worker.mWorker1RefreshDelayObserver) {
                    worker.mWorker1RefreshDelay = worker.mWorker1RefreshDelayDef
                }
                LogUtils.tag(worker.mTAG)
                    .i("pollingAndPick polling=${worker.mPolling}")
                // With mPolling false, the loop still waits and rechecks but picks nothing.
                if (worker.mPolling) {
                    withContext(Dispatchers.Main) {
                        worker.pickOnce(
                            collector,
                        )
                    }
                }
                if (!scope.isActive) {
                    return
                }
                if (worker.mDialogQueue.isEmpty()) {//为空则返回
                    return
                }
                delay(worker.mWorker1RefreshDelay)
            }
        }
    }
}
