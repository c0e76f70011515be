/*
 * Fetches the dialog list from the server and hands it, with a host fragment, to a worker that is
 * paused, resumed and cancelled along with that host's lifecycle. load runs on the main thread and
 * calls loadConfig, which posts the request on the IO dispatcher and yields an empty list when
 * there is no result. load then attaches the lifecycle observer and starts the worker unless the
 * list is empty. pollingTimingReached links load, onTimingCome and the resume handler: host
 * resumes restart the worker only after onTimingCome has set it.
 */
package component.yunkongdialog

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.zm.common.Kue
import com.zm.common.util.LogUtils
import configs.getArray
import configs.getHttp
import data.YunKongDialogEntity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 功能描述: 云控弹窗 管理器
 */
class YunKongDialogManager {
    /**
     * Set only by onTimingCome and never cleared in this class.
     */
    private val pollingTimingReached = AtomicBoolean(false)
    /**
     * One worker serves every load call and host of this manager.
     */
    private val worker: IYunKongDialogWorker by lazy { YunKongDialogWorkerImpl() }

    companion object {
        val INSTANCE by lazy { YunKongDialogManager() }
    }

    /**
     * 生命周期管理器
     * 宿主暂停、恢复、销毁时同步暂停、恢复、取消 worker
     * */
    private val fragmentLifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onHostResume() {
            // 轮询时机到达后才恢复 worker
            if (pollingTimingReached.get()) {
                worker.resume()
            }
        }


        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onHostPause() {
            // Pauses regardless of the timing flag.
            worker.pause()
        }


        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onHostDestroy() {
            worker.cancel()
        }
    }

    private val TAG = "YunKongDialogManager"

    fun load(consumer: DialogConsumer<out Fragment, out ViewGroup>) {
        MainScope().launch {
            val entities = loadConfig()
            // A host destroyed during the request would never tell the observer of its end.
            if (consumer.consumer.lifecycle.currentState == Lifecycle.State.DESTROYED) return@launch
            // Removing first keeps the observer registered once when load runs again for the same
            // host; adding it to an already-resumed host replays ON_RESUME at once.
            consumer.consumer.lifecycle.removeObserver(fragmentLifecycleObserver)
            consumer.consumer.lifecycle.addObserver(fragmentLifecycleObserver)
            if (entities.isEmpty()) {
                return@launch
            }
            // The flag is read at this moment and passed along, so the worker knows whether the
            // timing has already arrived.
            worker.start(entities, consumer, pollingTimingReached.get())
        }
    }

    suspend fun loadConfig(): List<YunKongDialogEntity> {
        val configResult = withContext(Dispatchers.IO) {
            val res = getHttp(Kue.kue).post() {
                synch = true
                url = "/strategy_dialog/get_list"
            }
            LogUtils.tag(TAG).i("YunKongDialog loadConfig res=$res")
            // A null response becomes null here, which the check below turns into an empty list.
            return@withContext res?.let { getArray<YunKongDialogEntity>(res, YunKongDialogEntity::class.java) }
        }
        if (configResult == null) {
            return emptyList()
        } else {
            return configResult
        }
    }

    fun onTimingCome() {
        LogUtils.tag(TAG).i("pollingAndPick timingIsCome")
        // Set before resuming so that later host resumes also resume the worker.
        pollingTimingReached.set(true)
        worker.resume()
    }
}
