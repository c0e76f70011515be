/*
 * Logs the ad source name from its input Data and copies the sspName and session strings unchanged
 * into a successful result, doing no other work.
 */
package ad.load

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

class AdLoadCompleteWorker(  appContext: Context,
                             workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val sspName = inputData.getString("sspName")
        val session = inputData.getString("session")
        Log.d("adWork", "加载完成"+sspName)
        return Result.success(workDataOf("sspName" to sspName,"session" to session))


    }
}
