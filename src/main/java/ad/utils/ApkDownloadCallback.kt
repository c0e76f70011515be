package ad.utils

/** What DownloadApkUtils tells of one apk download and its install. */
abstract class ApkDownloadCallback {
    abstract fun onDownloadStart()

    abstract fun onDownloadFinish()

    abstract fun onDownloadFail(errorCode: Int, errorMessage: String)

    abstract fun onRetryFail(errorCode: Int, retryCount: Int, errorMessage: String)

    abstract fun onInstallStart()
}
