package com.zm.module.walk.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/** The step service's binder interface: today's steps, and setting them. */
interface ISportStepInterface : IInterface {
    val currentTimeSportStep: Int

    fun setInitStep(step: Long)

    /** The service's side; [asInterface] gives the interface of its binder. */
    abstract class Stub : Binder(), ISportStepInterface {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.zm.module.walk.core.ISportStepInterface"

            fun asInterface(obj: IBinder?) = obj?.queryLocalInterface(DESCRIPTOR) as ISportStepInterface?
        }
    }
}
