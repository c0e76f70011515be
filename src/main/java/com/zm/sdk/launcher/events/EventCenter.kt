/*
 * Fans the launcher's events out to every registered listener, one notify method per event kind;
 * anyone may register at any time.
 */
package com.zm.sdk.launcher.events

import bridge.api.event.common.listener.LauncherEventListener
import java.util.concurrent.CopyOnWriteArraySet

/** Hands the launcher's events to the registered listeners, in the order they registered. */
object EventCenter {
    /**
     * A listener registered twice is held once; each notify walks a snapshot, so a listener may
     * register or unregister during a notify.
     */
    private val listeners = CopyOnWriteArraySet<LauncherEventListener>()

    fun register(listener: LauncherEventListener) {
        listeners.add(listener)
    }

    fun unregister(listener: LauncherEventListener) {
        listeners.remove(listener)
    }

    /**
     * Listeners run synchronously on the caller's thread; an exception from one stops the rest.
     */
    fun notifyPrivacyAgreed() = listeners.forEach { it.onPrivacyAgreed() }

    fun notifyDialogClosed() = listeners.forEach { it.onDialogClosed() }

    fun notifyStateChanged(flag: Boolean) = listeners.forEach { it.onStateChanged(flag) }

    fun notifyDeviceIdUpdated(deviceId: String) = listeners.forEach { it.onDeviceIdUpdated(deviceId) }

    fun notifyDisabled() = listeners.forEach { it.onDisabled() }

    fun notifyUpdateChannel(tag: String, from: String) = listeners.forEach { it.onUpdateChannel(tag, from) }

    fun notifyProgressChanged(progress: Float) = listeners.forEach { it.onProgressChanged(progress) }
}
