package bridge.api.event.common.listener

/**
 * The launcher's events, delivered by EventCenter; a listener overrides the ones it needs.
 */
interface LauncherEventListener {
    fun onPrivacyAgreed() {}

    fun onDialogClosed() {}

    fun onStateChanged(flag: Boolean) {}

    fun onDeviceIdUpdated(deviceId: String) {}

    fun onDisabled() {}

    fun onUpdateChannel(tag: String, from: String) {}

    fun onProgressChanged(progress: Float) {}
}
