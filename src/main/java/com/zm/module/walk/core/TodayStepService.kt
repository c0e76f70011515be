package com.zm.module.walk.core

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zm.module.walk.R
import util.DateFormatHelper

/** Counts today's steps from the step-counter sensor, which reports the steps since boot. */
class TodayStepService : Service(), SensorEventListener {
    private var date = DateFormatHelper.today()

    /** The sensor's last reading, and the reading today's count starts from. */
    private var sensorStep = 0L
    private var baseStep = 0L

    private val sensorManager get() = getSystemService(SENSOR_SERVICE) as SensorManager

    override fun onCreate() {
        super.onCreate()
        startForeground(1, notification())
        sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /** The notice a service in the foreground shows, on the service's own channel. */
    private fun notification(): Notification {
        val name = getString(R.string.sport_today_step)
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("today_step", NotificationManagerCompat.IMPORTANCE_LOW).setName(name).build()
        )
        return NotificationCompat.Builder(this, "today_step").setSmallIcon(android.R.drawable.ic_menu_directions).setContentTitle(name).build()
    }

    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent) {
        todayStep()
        sensorStep = event.values[0].toLong()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** A new day counts from the last reading of the day before. */
    private fun todayStep(): Long {
        val today = DateFormatHelper.today()
        if (today != date) {
            date = today
            baseStep = sensorStep
        }
        return sensorStep - baseStep
    }

    override fun onBind(intent: Intent): IBinder = object : ISportStepInterface.Stub() {
        override val currentTimeSportStep get() = todayStep().toInt()

        override fun setInitStep(step: Long) {
            baseStep = sensorStep - step
        }
    }
}
