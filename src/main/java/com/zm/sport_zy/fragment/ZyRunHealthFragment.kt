/*
 * Shows today's step count from a bound step-counting service, keeps a short per-day step history
 * in shared preferences, and computes a BMI from height and weight fields. When the fragment first
 * becomes visible it starts and binds the service. Once connected, a Handler runs two
 * self-rescheduling polls, every 3 s and every 10 s, and each step increase goes through
 * displayStep into the TextView and into saveTodaySteps, which rewrites the JSON array stored
 * under EVERY_SUM_STEP. loadSavedSteps fills the count from that array before any poll runs, and
 * lastStep is the value both polls compare against.
 */
package com.zm.sport_zy.fragment

import util.DateFormatHelper
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.zm.common.BaseActivity
import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.common.util.LogUtils
import com.zm.common.util.StringUtils
import com.zm.module.walk.core.ISportStepInterface
import com.zm.module.walk.core.TodayStepService
import com.zm.sport_zy.R
import configs.getSp
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ZyRunHealthFragment : BaseFragment() {
    /**
     * Null until onServiceConnected assigns it; both poll branches skip the read while it is null
     * but still reschedule themselves.
     */
    private var stepService: ISportStepInterface? = null

    /**
     * Highest step value shown so far; a poll updates the screen only when the service reports
     * more than this, so counts never go down on screen.
     */
    private var lastStep: Long = 0

    /**
     * Set by onDestroyView and also on the first service connection, so any later
     * onServiceConnected call returns early and cannot schedule a second pair of polls.
     */
    private var destroyed = false

    /**
     * Kept so onDestroyView can pass the same connection object to unbindService.
     */
    var serviceConnection: ServiceConnection? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.hw_zy_run_health_fragment, container, false)
    }

    /**
     * Both poll messages are handled by this Handler, so removing its messages in onDestroy stops
     * both loops.
     */
    private val handler = Handler(StepHandlerCallback())
    /**
     * Checked by both poll branches; no shown code sets it to false.
     */
    private var polling = true


    /**
     * Handles the fast and slow poll messages, reading the service step and rescheduling itself
     * after each message.
     */
    inner class StepHandlerCallback : Handler.Callback {

        override fun handleMessage(msg: Message): Boolean {
            // Fast poll: shows the service step only if it grew, then queues itself again after
            // FAST_POLL_DELAY_MS whether or not a read happened.
            if (msg.what == MSG_FAST_POLL) {
                if (polling && stepService != null) {
                    var newStep = 0L
                    try {
                        //更新步数
                        newStep = stepService!!.currentTimeSportStep.toLong()
                    } catch (e: RemoteException) {
                    }
                    // A RemoteException leaves newStep at 0, which never exceeds lastStep, so a
                    // failed read changes nothing.
                    if (newStep > lastStep) {
                        Log.e("----------->", "---------->setStep111=$newStep")
                        displayStep(newStep)
                        lastStep = newStep
                    }
                }
                //每隔3秒 发送消息继续更新步数
                handler.sendEmptyMessageDelayed(MSG_FAST_POLL, FAST_POLL_DELAY_MS)
            } else if (msg.what == MSG_SLOW_POLL) {
                // Slow poll: does the same growth check as the fast poll, and also covers the case
                // where no step has been shown yet.
                if (polling && stepService != null) {
                    var newStep = 0L
                    try {
                        //更新步数
                        newStep = stepService!!.currentTimeSportStep.toLong()
                    } catch (e: RemoteException) {
                    }
                    if (newStep > lastStep) {
                        Log.e("----------->", "---------->setStep222=$newStep")
                        displayStep(newStep)
                        lastStep = newStep
                    } else if (lastStep == 0L) {
                        // Reached only while lastStep is still 0 and the service gives no larger
                        // value: a random 5 to 20 is shown, stored, and passed to the service
                        // through setInitStep, so later reads are compared against it.
                        var mockStep = (5..20).random().toLong()
                        Log.e("----------->", "---------->setStep333=$mockStep===$lastStep")
                        displayStep(mockStep)
                        lastStep = mockStep
                        try {
                            stepService?.setInitStep(mockStep)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                //每隔10秒 发送消息继续更新步数
                handler.sendEmptyMessageDelayed(MSG_SLOW_POLL, SLOW_POLL_DELAY_MS)
            }
            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false
        }
    }

    companion object {
        private const val MSG_FAST_POLL = 0
        private const val FAST_POLL_DELAY_MS = 3000L

        private const val MSG_SLOW_POLL = 1
        /**
         * 10 000 ms, so the slow branch runs about once for every three or four fast polls.
         */
        private const val SLOW_POLL_DELAY_MS = 1000L * 10L

        const val TAG = "ZyRunHealthFragment"

        const val MAX_LIST_SIZE = 10

        /**
         * Caps the stored history: saveTodaySteps drops the oldest record before appending once
         * this many days are stored.
         */
        const val MAX_HISTORY_DAYS = 7
    }


    /**
     * Appends a record for today to the given array and writes the whole array back under
     * EVERY_SUM_STEP, replacing what was stored.
     */
    private fun appendStepRecord(responseArray: JSONArray, step: Long = 0) {
        val stepJson = JSONObject()
        // The rank field is a random value from 11 to 50 and does not come from any step data.
        val mockRank = (11..50).random().toLong()
        stepJson.put("step", step)
        stepJson.put("time", DateFormatHelper.formatDate("yyyy.MM.dd"))
        stepJson.put("rank", mockRank)
        // The "date" field uses yyyy-MM-dd, the form saveTodaySteps and loadSavedSteps compare
        // with DateFormatHelper.today(); "time" is only a display form.
        stepJson.put("date", DateFormatHelper.formatDate("yyyy-MM-dd"))
        responseArray.put(stepJson)
        LogUtils.debug(TAG, "当前步数${stepJson}")
        val edit = Kue.kue.getSp().edit()
        edit.putString("EVERY_SUM_STEP", responseArray.toString())
        edit.apply()
    }

    /**
     * Updates today's record in place if one exists, otherwise appends one, so each date has at
     * most one record; any parse or cast failure is only logged.
     */
    private fun saveTodaySteps(step: Long = 0) {
        try {
            //保存数据
            val savedStepInfo = Kue.kue.getSp()
                .getString("EVERY_SUM_STEP", "")
            LogUtils.debug(TAG, "获取到本地保存的数据${savedStepInfo}")
            if (!StringUtils.isEmpty(savedStepInfo)) {
                //如果数据不为空，就将该次数据保存
                val responseArray = JSONArray(savedStepInfo)
                val today = DateFormatHelper.today()
                var responseLen = responseArray.length()
                // If the stored text is an empty array, this loop never runs and nothing is
                // written.
                if (responseLen > 0) {
                    for (index in 0 until responseLen) {
                        val stepJson: JSONObject = responseArray[index] as JSONObject
                        val dateInResponse = stepJson.getString("date")
                        // A match rewrites the step, saves the whole array and returns, so records
                        // after it are never looked at.
                        if (dateInResponse == today) {
                            LogUtils.debug(TAG, "获取到当天上次保存的数据${stepJson}===新步数${step}")
                            stepJson.put("step", step)
                            val edit = Kue.kue.getSp().edit()
                            edit.putString("EVERY_SUM_STEP", responseArray.toString())
                            edit.apply()
                            return
                        } else {
                            // Today's record is added only after every existing date has failed to
                            // match, checked on the last index.
                            if (index == responseArray.length() - 1) {
                                LogUtils.debug(TAG, "当天第一次保存数据${stepJson}")
                                // Example: seven stored days with none for today. Removing index 0
                                // leaves six, and appending today makes seven again. The loop then
                                // ends because responseLen was read before the change.
                                if (responseArray.length() >= MAX_HISTORY_DAYS) {
                                    //超过7天了，删除最旧的一条
                                    responseArray.remove(0)
                                }
                                appendStepRecord(responseArray, step)
                            }
                        }
                    }
                }
            } else {
                LogUtils.debug(TAG, "本地没有数据，新建保存")

                // First save with nothing stored starts a new one-element array.
                appendStepRecord(JSONArray(), step)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.debug(TAG, "获取数据失败" + e)
        }
    }

    /**
     * Every step shown on screen is also saved, so the TextView and the stored history stay in
     * step; saving still happens when the view is gone.
     */
    private fun displayStep(step: Long = 0) {
        view?.apply {
            findViewById<TextView>(R.id.tv_sum_step).text = step.toString()
        }
        saveTodaySteps(step)
    }

    /**
     * Shows today's stored step count, if any, without touching lastStep, so the polls still
     * compare against the service value.
     */
    private fun loadSavedSteps() {
        try {
            val savedStepInfo = Kue.kue.getSp()
                .getString("EVERY_SUM_STEP", "")
            if (!StringUtils.isEmpty(savedStepInfo)) {
                val responseArray = JSONArray(savedStepInfo)
                val today = DateFormatHelper.today()
                var i = 0
                val count = responseArray.length()
                if (count > 0) {
                    // Linear search over the stored days, stopping at the first record dated today
                    // or after the last index.
                    while (true) {
                        val stepJson = responseArray[i] as JSONObject
                        if (stepJson.getString("date") == today) {
                            view!!.apply {
                                findViewById<TextView>(R.id.tv_sum_step).text = stepJson.getString(
                                    "step"
                                )
                            }
                            break
                        }
                        if (++i >= count)
                            break
                    }
                }
            }
        } catch (e: Exception) {
            // Rethrows, so a malformed stored value makes onFragmentFirstVisible fail at its last
            // step.
            throw e
        }
    }

    override fun onDestroy() {
        handler.removeMessages(MSG_FAST_POLL)
        handler.removeMessages(MSG_SLOW_POLL)
        // Passing null clears every pending message and callback, beyond the two poll types
        // removed above.
        handler.removeCallbacksAndMessages(null)
        destroyed = true
        super.onDestroy()
    }

    override fun onDestroyView() {
        destroyed = true
        // Unbinds with the connection saved in onFragmentFirstVisible; nothing happens if binding
        // never began.
        serviceConnection?.let { activity?.unbindService(it) }
        super.onDestroyView()
    }

    /**
     * Starts and binds the step service, wires the buttons and BMI inputs, and then shows any
     * stored count for today.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        var intent = Intent(BaseActivity.activity, TodayStepService::class.java)
        intent.setAction("android.intent.action.RESPOND_VIA_MESSAGE")
        intent.putExtra("KEY_CLOSE_NOTIFY", true)
        // From API 26 a background app must use startForegroundService; older versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            BaseActivity.activity.startForegroundService(intent)
        else
            BaseActivity.activity.startService(intent)

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                if (destroyed) {
                    return
                }
                destroyed = true
                // Assigning the service and scheduling the polls run on the main thread, where the
                // Handler and views are used.
                GlobalScope.launch(Dispatchers.Main) {
                    stepService = ISportStepInterface.Stub.asInterface(service)
                    try {
                        // Seeds lastStep from the service without displaying it, so the first poll
                        // shows a value only once the count grows past this reading.
                        val newStep = stepService!!.currentTimeSportStep.toLong()
                        if (newStep > 0) {
                            Log.e("----------->", "---------->setStep444=$newStep")
                            lastStep = newStep
                        }
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    // Both polls start only after a connection, so they never run before
                    // stepService is set.
                    handler.sendEmptyMessageDelayed(MSG_FAST_POLL, FAST_POLL_DELAY_MS)
                    handler.sendEmptyMessageDelayed(MSG_SLOW_POLL, SLOW_POLL_DELAY_MS)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {

            }
        }
        // BIND_AUTO_CREATE creates the service for the binding if the started instance is not
        // already running.
        requireActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        view!!.findViewById<AppCompatTextView>(R.id.tv_start_run).setOnClickListener {
            router.push("/sport_zy/zy_running")
        }

        view!!.findViewById<EditText>(R.id.et_body).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateBmi()
            }
        })

        view!!.findViewById<EditText>(R.id.et_weight).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateBmi()
            }
        })

        view!!.findViewById<LinearLayout>(R.id.ll_history).setOnClickListener {
            refreshMainFragmentSteps()
        }

        loadSavedSteps()
    }

    /**
     * Looks for a ZyMainFragment among the host activity's fragments and calls switchTab(1) on
     * each one found.
     */
    private fun refreshMainFragmentSteps() {
        BaseActivity.context?.apply {
            val fragments = supportFragmentManager.fragments

            for (frag in fragments) {
                if (frag is ZyMainFragment) {
                    frag.switchTab(1)
                }
            }
        }
    }

    /**
     * Called after every edit of either field, so the BMI value and message track the inputs as
     * the user types.
     */
    fun updateBmi() {
        var height = 0.0
        view?.findViewById<EditText?>(R.id.et_body)?.apply {
            if (!TextUtils.isEmpty(text)) {
                // Input is taken in centimetres and turned into metres; text that does not parse
                // counts as 0.
                height = (text.toString().toDoubleOrNull() ?: 0.0) / 100.0
            }
        }

        var weight = 0.0
        view?.findViewById<EditText?>(R.id.et_weight)?.apply {
            if (!TextUtils.isEmpty(text)) {
                weight = text.toString().toDoubleOrNull() ?: 0.0
            }
        }

        var bmi = 0.0
        // A zero height skips the division, so BMI stays 0.0 instead of becoming infinite or NaN.
        if (height > 0) {
            // Going through toString gives BigDecimal the short decimal form of the double before
            // rounding. Example: 170 cm and 65 kg give 65 / 2.89 = 22.49…, which rounds half-up to
            // 22.5.
            bmi = (weight / (height * height)).toString().toBigDecimal().setScale(
                1,
                BigDecimal.ROUND_HALF_UP
            ).toDouble()
        }

        view!!.findViewById<AppCompatTextView>(R.id.tv_bmi).text = bmi.toString()

        view!!.findViewById<AppCompatTextView>(R.id.tv_title).apply {
            // An empty or zero field wins over any BMI value; otherwise above 24 gets the
            // overweight text, above 18 up to 24 the normal text, and 18 or lower the underweight
            // text.
            if (height == 0.0 || weight == 0.0) {
                text = "还没输入身高体重\n请输入身高体重来继续进行健康跑步吧！"
            } else if (bmi > 24) {
                text = "有点胖了，努力减肥哟\n合理的饮食加上多跑步会瘦的哟，加油！"
            } else if (bmi > 18 && bmi <= 24) {
                text = "正常体重，真棒，继续保持吧！"
            } else {
                text = "瘦成一道闪电可不太好\n注意合理饮食哟！"
            }
        }
    }

}
