/*
 * Stand-in: the ReaSDK channel service. Not rebuilt here; it lets the program's code run and logs each call.
 */
package com.android.sdk.realization

import launcher.core.sdk.impl.util.Logger

object ReaSDK {
    fun reSetQid(qid: String) = Logger.log("ReaSDK.reSetQid $qid")
}
